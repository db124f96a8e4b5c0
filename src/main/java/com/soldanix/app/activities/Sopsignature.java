/*
 * Lets the user draw a signature with a finger and returns it to the caller as PNG bytes. SignView
 * builds one Path from touch events and redraws it on each change. saveSign renders that same path
 * and paint onto a fresh white bitmap of the view's size, compresses it and puts it in the result
 * intent before finishing.
 */
package com.soldanix.app.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import com.soldanix.app.R;

import java.io.ByteArrayOutputStream;

/**
 * Signature screen. Save returns RESULT_OK with "status" = "done" and "image" = the drawing as PNG
 * bytes; Back returns nothing.
 */
public class Sopsignature extends Activity {

	SignView signView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sopsignature);
		signView = new SignView(this);
		LinearLayout sign_area = (LinearLayout) findViewById(R.id.sign_area);
		sign_area.addView(signView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
	}

	public void saveSign(View v) {
		// Math.max(1, ...) keeps the bitmap at least 1x1, since createBitmap rejects a zero width
		// or height, as happens when the view has not been laid out yet.
		Bitmap bmp = Bitmap.createBitmap(Math.max(1, signView.getWidth()), Math.max(1, signView.getHeight()), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bmp);
		// The bitmap is filled white first, because the view's background colour is not part of
		// the path drawn onto it.
		canvas.drawColor(Color.WHITE);
		canvas.drawPath(signView.path, signView.paint);
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		bmp.compress(Bitmap.CompressFormat.PNG, 100, stream);

		Intent intent = new Intent();
		intent.putExtra("status", "done");
		intent.putExtra("image", stream.toByteArray());
		setResult(RESULT_OK, intent);
		finish();
	}

	public void doBack(View v) {
		finish();
	}

	// Draws the finger's strokes as one path
	public class SignView extends View {
		Path path = new Path();
		Paint paint = new Paint();

		public SignView(Context ctx) {
			super(ctx);
			setBackgroundColor(Color.WHITE);
			paint.setAntiAlias(true);
			paint.setColor(Color.BLACK);
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeJoin(Paint.Join.ROUND);
			paint.setStrokeCap(Paint.Cap.ROUND);
			paint.setStrokeWidth(5f);
		}

		@Override
		protected void onDraw(Canvas canvas) {
			canvas.drawPath(path, paint);
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {
			float x = event.getX();
			float y = event.getY();
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				// Each new touch starts a separate sub-path, so lifting the finger leaves no line
				// joining one stroke to the next.
				path.moveTo(x, y);
				break;
			case MotionEvent.ACTION_MOVE:
			case MotionEvent.ACTION_UP:
				path.lineTo(x, y);
				break;
			default:
				// Other actions are not consumed and cause no redraw.
				return false;
			}
			invalidate();
			return true;
		}
	}
}
