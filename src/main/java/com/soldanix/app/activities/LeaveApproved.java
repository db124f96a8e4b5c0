/*
 * Shows the details of one leave record on a read-only screen. The leave values come from the
 * launching Intent's string extras, and the user's name, NRIC, site and company come from the
 * "SOMS" shared preferences. Each value is put into its TextView once in onCreate, and nothing
 * updates them later. A settings icon opens or closes a right-side drawer filled by Menuitem.
 */
package com.soldanix.app.activities;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.soldanix.app.R;

public class LeaveApproved extends Activity {

	TextView tv_date_st, tv_uname_st, tv_nric_st, tv_site_st, tv_l_cat_st,
			txt_lfrom_st, text_l_to_st, tv_days_st, tv_recommend_st,
			tv_lst_st, tv_appby_st,company_name,tv_upby_st,tv_dateofen_st;
	String c_date, uname, nric,updated_at,updated_by;
	String site, leave_cat, leave_from, leave_to, total_leaves, rec_by,
			leave_status, approved_by;
	ImageView setting_icon;
	ListView list_drawer;
	DrawerLayout drawer;
	SharedPreferences PREFS;

	public void onCreate(Bundle savedInstances) {
		super.onCreate(savedInstances);
		setContentView(R.layout.leave_approved);
		PREFS = this.getSharedPreferences("SOMS", Context.MODE_PRIVATE);
		// The extra keys differ from some field names: "from_date", "to_date", "no_of_days" and
		// "update_date" go to leave_from, leave_to, total_leaves and updated_at. A missing extra
		// gives null.
		c_date = getIntent().getStringExtra("c_date");
		company_name=(TextView)findViewById(R.id.company_name);
		leave_cat = getIntent().getStringExtra("leave_cat");
		leave_from = getIntent().getStringExtra("from_date");
		leave_to = getIntent().getStringExtra("to_date");
		total_leaves = getIntent().getStringExtra("no_of_days");
		rec_by = getIntent().getStringExtra("rec_by");
		leave_status = getIntent().getStringExtra("leave_status");
		approved_by = getIntent().getStringExtra("approved_by");
		updated_by = getIntent().getStringExtra("updated_by");
		updated_at = getIntent().getStringExtra("update_date");
		
		// Missing preferences fall back to empty strings, so those TextViews show blank rather
		// than null.
		uname = PREFS.getString("username", "");
		nric = PREFS.getString("nric", "");
		site = PREFS.getString("site", "");
		company_name.setText(PREFS.getString("company_name", ""));
		tv_date_st = (TextView) findViewById(R.id.tv_date_st);
		tv_uname_st = (TextView) findViewById(R.id.tv_uname_st);
		tv_nric_st = (TextView) findViewById(R.id.tv_nric_st);
		tv_site_st = (TextView) findViewById(R.id.tv_site_st);
		tv_l_cat_st = (TextView) findViewById(R.id.tv_l_cat_st);
		txt_lfrom_st = (TextView) findViewById(R.id.txt_lfrom_st);
		text_l_to_st = (TextView) findViewById(R.id.text_l_to_st);
		tv_days_st = (TextView) findViewById(R.id.tv_days_st);
		tv_recommend_st = (TextView) findViewById(R.id.tv_recommend_st);
		tv_lst_st = (TextView) findViewById(R.id.tv_lst_st);
		tv_appby_st = (TextView) findViewById(R.id.tv_appby_st);
		tv_upby_st = (TextView) findViewById(R.id.tv_upby_st);
		tv_dateofen_st = (TextView) findViewById(R.id.tv_dateofen_st);
		
		tv_date_st.setText(c_date);
		tv_uname_st.setText(uname);
		tv_nric_st.setText(nric);
		tv_site_st.setText(site);
		tv_l_cat_st.setText(leave_cat);
		txt_lfrom_st.setText(leave_from);
		text_l_to_st.setText(leave_to);
		tv_days_st.setText(total_leaves);
		tv_recommend_st.setText(rec_by);
		tv_lst_st.setText(leave_status);
		tv_appby_st.setText(approved_by);
		tv_upby_st.setText(updated_by);
		tv_dateofen_st.setText(updated_at);

		// The drawer uses the same list and layout ids as IncidentReport, but its toggle icon is
		// R.id.setting_mom.
		list_drawer = (ListView) findViewById(R.id.drawer_list_ir);
		drawer = (DrawerLayout) findViewById(R.id.drawer_layout_ir);
		setting_icon = (ImageView) findViewById(R.id.setting_mom);
		list_drawer.setAdapter(new Menuitem(this).drawerlist_arr_adap);
		list_drawer.setOnItemClickListener(new Menuitem(this).myListener);
		setting_icon.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				// Tapping the icon opens the end-side drawer when it is closed and closes all
				// drawers when it is open.
				if (!drawer.isDrawerOpen(Gravity.END)) {
					drawer.openDrawer(Gravity.END);
				} else {
					drawer.closeDrawers();
				}

			}
		});
	}

	/**
	 * Finishes this screen, returning to the previous activity on the back stack.
	 */
	public void doBack(View v) {
		this.finish();
	}

}
