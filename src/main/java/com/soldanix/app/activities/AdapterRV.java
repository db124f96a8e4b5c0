/*
 * Binds a list of bitmaps to rv_item rows in a RecyclerView, each row showing one image and a
 * delete control. A tap on delete hands the row's position, the e-occurrence id, the attachment
 * ids, the bitmap list, the views and this adapter to AddOccurence.Delete, which does the removal;
 * this class does not change its lists itself. The context must be an AddOccurence, because the
 * click handler casts it.
 */
package com.soldanix.app.activities;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;

import com.soldanix.app.R;

import java.util.ArrayList;

/**
 * Shows the stored photos of an e-occurrence in edit mode; each remove control asks AddOccurence
 * to delete that attachment.
 */
public class AdapterRV extends RecyclerView.Adapter<AdapterRV.ViewHolder> {

	Context ctx;
	ArrayList<Bitmap> bmp_al;
	String e_id;
	ArrayList<String> attch_ids;
	RecyclerView mRv;
	HorizontalScrollView mHsv;
	ImageView img_occur;

	public AdapterRV(Context ctx, ArrayList<Bitmap> bmp_al, String e_id, ArrayList<String> attch_ids, RecyclerView mRv, HorizontalScrollView mHsv, ImageView img_occur) {
		this.ctx = ctx;
		this.bmp_al = bmp_al;
		this.e_id = e_id;
		this.attch_ids = attch_ids;
		this.mRv = mRv;
		this.mHsv = mHsv;
		this.img_occur = img_occur;
	}

	@Override
	public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View view = LayoutInflater.from(ctx).inflate(R.layout.rv_item, parent, false);
		return new ViewHolder(view);
	}

	@Override
	public void onBindViewHolder(final ViewHolder holder, int position) {
		holder.img.setImageBitmap(bmp_al.get(position));
		// The listener reads getAdapterPosition when tapped rather than the bound position, so the
		// index stays right after earlier rows have been removed.
		holder.del.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((AddOccurence) ctx).Delete(ctx, holder.getAdapterPosition(), e_id, attch_ids, bmp_al, mRv, attch_ids, mHsv, img_occur, AdapterRV.this);
			}
		});
	}

	@Override
	public int getItemCount() {
		return bmp_al.size();
	}

	public class ViewHolder extends RecyclerView.ViewHolder {
		ImageView img, del;

		public ViewHolder(View itemView) {
			super(itemView);
			img = (ImageView) itemView.findViewById(R.id.img_rv);
			del = (ImageView) itemView.findViewById(R.id.del_rv);
		}
	}
}
