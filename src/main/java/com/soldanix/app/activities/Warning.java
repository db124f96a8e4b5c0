/*
 * Lists the user's warnings and opens a detail screen for the one tapped. onCreate loads the
 * preferences and creates one progress dialog; initWarData reads session values, sends a GET
 * carrying token, user, company and company admin ids, and wires the drawer. WCallback fills five
 * index-aligned lists and binds the numbered labels to the list view; a tap passes that index's
 * entries to WarningForm. When WarningForm returns "done", onActivityResult clears the lists and
 * repeats the request so WCallback rebuilds them.
 */
package com.soldanix.app.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.text.Html;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.soldanix.app.R;
import com.soldanix.app.alerts.alert;
import com.soldanix.app.bgtask.HttpUrlEncodedTaskGet;
import com.soldanix.app.callback.FRequestCallback;
import com.soldanix.app.utility.Urls;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class Warning extends Activity
{
	ListView list_drawer;
	DrawerLayout drawer;
	ImageView setting_icon;
	TextView company_name;
	SharedPreferences PREFS;
	ListView list_war;
	/**
	 * These five lists must stay index-aligned, because the click handler reads all of them at the
	 * tapped position; they are added to and cleared together.
	 */
	ArrayList<String> warnings_no = new ArrayList<String>();
	ArrayList<String> warnings_ids = new ArrayList<String>();
	ArrayList<String> warnings_des = new ArrayList<String>();
	ArrayList<String> al_issued_by = new ArrayList<String>();
	ArrayList<String> al_ack = new ArrayList<String>();
	ProgressDialog prg;
	String token,user_id,comp_id,comp_user_id;
	/**
	 * Request code used to recognise returns from WarningForm in onActivityResult.
	 */
	private static final int WARNING_ACK =2;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.warning_list);
		PREFS = getSharedPreferences("SOMS", MODE_PRIVATE);
		// Created once and reused for the first load and every reload.
		prg = new ProgressDialog(new ContextThemeWrapper(this, R.style.prgStyle));
		initWarData();
	}

	public void initWarData()
	{
		
		list_war = (ListView) findViewById(R.id.list_war);
		company_name = (TextView) findViewById(R.id.company_name);
		token = PREFS.getString("token", "");
		user_id = PREFS.getString("user_id", "");
		comp_id = PREFS.getString("company_id", "");
		comp_user_id = PREFS.getString("company_admin_id", "");
		company_name.setText(PREFS.getString("company_name", ""));
		prg.setMessage("Loading...");
		prg.show();
		// The four session values go into the query string in this order; the reply is handled by
		// WCallback.complete.
		new HttpUrlEncodedTaskGet(new WCallback()).execute(Urls.get_warning + "?token=" + token + "&user_id=" + user_id+ "&company_id="+comp_id+"&company_user_id="+comp_user_id);
		
		list_drawer = (ListView) findViewById(R.id.drawer_list_ir);
		drawer = (DrawerLayout) findViewById(R.id.drawer_layout_ir);
		setting_icon = (ImageView) findViewById(R.id.setting_shift);
		list_drawer.setAdapter(new Menuitem(this).drawerlist_arr_adap);
		list_drawer.setOnItemClickListener(new Menuitem(this).myListener);
		
		setting_icon.setOnClickListener(new View.OnClickListener()
		{
			
			@Override
			public void onClick(View v)
			{
				// Opens the end-edge drawer when closed, otherwise closes all drawers.
				if (!drawer.isDrawerOpen(Gravity.END))
				{
					drawer.openDrawer(Gravity.END);
				}
				else
				{
					drawer.closeDrawers();
				}
			}
		});
		
		
	}
	
	
	public class WCallback extends FRequestCallback
	{
		@Override
		public void complete(String data, Boolean status)
		{
			prg.dismiss();
			Log.e("LOG", "res===" + data);
			// Connectivity is checked only after the reply arrives; when offline, the reply is not
			// parsed and only a toast appears, leaving the list unchanged.
			if (new Menuitem(Warning.this).isConnectingToInternet())
			{
				try
				{
					JSONObject obj = new JSONObject(data);
					int istatus = obj.getInt("success");
					if (istatus == 1)
					{
						JSONArray result = obj.getJSONArray("result");
						
						// An empty array gives a notice instead of rows; the adapter below is
						// still bound, with no rows.
						if(result.length()==0)
						{
							alert.show_ok_only_close_current(Warning.this,null,"No warnings for you.");
						}
						else
						{
							for (int i = 0; i < result.length(); i++)
							{
								
								String warning_id = result.getJSONObject(i).getJSONObject("warning").getString("warning_id");
								// Html.fromHtml turns the warning's markup into plain text before
								// it is stored and passed on.
								String warning_des = Html.fromHtml(result.getJSONObject(i).getJSONObject("warning").getString("warning")).toString();

								String issued_by = result.getJSONObject(i).getJSONObject("warning_by").getString("warning_by_name");

								String ack = result.getJSONObject(i).getString("acknowledge");
								// Labels follow the reply's order starting at 1, so the third
								// entry becomes "Warning 3".
								warnings_no.add("Warning " + (i + 1));
								warnings_ids.add(warning_id);

								warnings_des.add(warning_des);
								al_issued_by.add(issued_by);
								al_ack.add(ack);
							}
						}
						
					}
					else if(istatus==2)
					{
						obj.getString("error");
						Intent intent = new Intent(Warning.this, Login.class);
						alert.show_ok_go_specific_with_clear_prefs(Warning.this, null,
								"Token has expired, please login again.",intent);
					}
					Log.e("LOG", "warnings_no===" + warnings_no);
					// Reached for every parsed reply; for codes other than 1 and 2 nothing is
					// added and no alert appears, so the list shows whatever the lists already
					// hold.
					ArrayAdapter<String> myAdap = new ArrayAdapter<String>(Warning.this, R.layout.mytextview, warnings_no);
					list_war.setAdapter(myAdap);

					list_war.setOnItemClickListener(new AdapterView.OnItemClickListener()
					{
						
						@Override
						public void onItemClick(AdapterView<?> adapterView, View view, int pos, long id)
						{
							Intent intent = new Intent(Warning.this, WarningForm.class);
							intent.putExtra("warning_des", warnings_des.get(pos));
							intent.putExtra("warning_id", warnings_ids.get(pos));
							intent.putExtra("issued_by", al_issued_by.get(pos));
							intent.putExtra("ack", al_ack.get(pos));

							Log.e("LOG", "warning_des  sent==" + warnings_des.get(pos) + ",,warning_id ==" + warnings_ids.get(pos));

							// Using WARNING_ACK routes WarningForm's result to onActivityResult.
							startActivityForResult(intent, WARNING_ACK);
						}
					});
				}
				catch (Exception e1)
				{
					e1.printStackTrace();
					alert.show_ok_only_no_task(Warning.this, null, "Something went wrong, please try again.");
				}
			}
			else
			// internet connection error
			{
				Toast.makeText(Warning.this, "You are currently offline.", Toast.LENGTH_SHORT).show();
			}
			
		}
	}


	public void doBack(View v)
	{
		super.finish();
	}
	public void onActivityResult(int reqcode, int resultcode, Intent data)
	{
		super.onActivityResult(reqcode, resultcode, data);
		// On an OK result for this code, the returned Intent must carry extras with "status_new",
		// since getExtras().getString is called on it directly.
		if (reqcode == WARNING_ACK && resultcode == RESULT_OK)
		{

			String done = data.getExtras().getString("status_new");
			if (done.equals("done"))
			{
				// The lists are cleared before reloading. Otherwise the new entries would be
				// appended after the old ones, and the numbering would repeat. warnings_no backs the
				// shown adapter, which is told at once, so the list holds no rows until the reply.
				warnings_no.clear();
				warnings_ids.clear();
				warnings_des.clear();
				al_issued_by.clear();
				al_ack.clear();
				((ArrayAdapter) list_war.getAdapter()).notifyDataSetChanged();
				prg.setMessage("Loading...");
				prg.show();
				// Same request as in initWarData; the new WCallback refills the cleared lists and
				// binds a fresh adapter.
				new HttpUrlEncodedTaskGet(new WCallback()).execute(Urls.get_warning + "?token=" + token + "&user_id=" + user_id+ "&company_id="+comp_id+"&company_user_id="+comp_user_id);
			}
		}
	}

}
