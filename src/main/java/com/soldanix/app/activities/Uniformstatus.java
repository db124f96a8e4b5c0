/*
 * Shows the signed-in user's uniform requests as a list with one row per uniform item, not per
 * request. onCreate sets the layout, then load_uniform_data reads the stored session values, wires
 * the side drawer and posts token, user id and company id to the uniform list URL while a loading
 * dialog is up. UsCallback parses the reply, flattens each request's items into al_vh, and then
 * installs a CustomAdapter that reads al_vh by position. Replies other than success show an alert
 * instead of rows.
 */
package com.soldanix.app.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.soldanix.app.R;
import com.soldanix.app.alerts.alert;
import com.soldanix.app.bgtask.HttpUrlEncodedTask;
import com.soldanix.app.callback.FRequestCallback;
import com.soldanix.app.utility.Urls;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class Uniformstatus extends Activity
{
	SharedPreferences PREFS;
	ProgressDialog prg;
	ListView lv_us;
	/**
	 * Backing list for CustomAdapter; it is only ever appended to, in UsCallback, one entry per
	 * item.
	 */
	ArrayList<USdata> al_vh = new ArrayList<Uniformstatus.USdata>();
	ArrayList<String> titles = new ArrayList<String>();
	ArrayList<String> quants = new ArrayList<String>();
	CustomAdapter myadap;
	ListView list_drawer;
	DrawerLayout drawer;
	ImageView setting_icon;
	TextView company_name;
	String comp_id;
	public class USdata
	{
		String uniform_title, uniform_status, uniform_datesubmitted;
	}
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.uniform_status);
		load_uniform_data();
	}
	private void load_uniform_data()
	{
		// The dialog stays up until UsCallback.complete dismisses it as its first step.
		prg= ProgressDialog.show(new ContextThemeWrapper(this,R.style.prgStyle), null, "Loading...");
		PREFS = getSharedPreferences("SOMS", MODE_PRIVATE);
		lv_us=(ListView)findViewById(R.id.listview_US);
		company_name=(TextView)findViewById(R.id.company_name);
		company_name.setText(PREFS.getString("company_name", ""));
		// comp_id defaults to "", while token and user_id below default to null, so with nothing
		// stored those two enter the parameter map as null.
		comp_id=PREFS.getString("company_id","");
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
				// The settings icon toggles the end-edge drawer: it opens the drawer when closed
				// and otherwise closes all drawers.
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
		Map<String, String> para = new HashMap<String, String>();
		String token = PREFS.getString("token", null);
		String u_id=PREFS.getString("user_id", null);
		
		para.put("token", token);
		para.put("user_id", u_id);
		para.put("company_id",comp_id);
		
		Log.e("LOG", "sent params===" + para);
		// The reply to this POST arrives in UsCallback.complete.
		new HttpUrlEncodedTask(new UsCallback(), para).execute(Urls.useruniformlist);
	}
	public void doBack(View v)
	{
		super.finish();
	}
	public class UsCallback extends FRequestCallback
	{
		@Override
		public void complete(String data, Boolean status)
		{
			// set for each request; an unknown process code shows no status
			String status1 = "";
			// Dismissing before parsing means a parse failure still removes the dialog.
			prg.dismiss();
			try
			{
				JSONObject jobj = new JSONObject(data);
				int istatus = jobj.getInt("success");
				if(istatus==1)
				{
					JSONObject jobj1 = jobj.getJSONObject("uniforms");
					// The two arrays are read in parallel: items at index i belong to the request
					// whose request_process and assign_date sit at index i of uniform_details; a
					// shorter uniform_details throws into the catch, keeping rows already added.
					JSONArray jarr1 = jobj1.getJSONArray("decoded_type_size_quantity");
					JSONArray jarr2=jobj1.getJSONArray("uniform_details");
					String req_status ="",assign_date="";
					for(int i=0;i<jarr1.length();i++)
					{
						USdata uS_data = new USdata();
						JSONArray  inarr =  jarr1.getJSONArray(i);
						req_status=jarr2.getJSONObject(i).getString("request_process");
						assign_date=jarr2.getJSONObject(i).getString("assign_date");
						// Any request_process other than "0" or "1" shows no status.
						if(req_status.equalsIgnoreCase("0"))
						{
							status1="Pending";
						}
						else if(req_status.equalsIgnoreCase("1"))
						{
							status1="Approved";
						}
						else
						{
							status1="";
						}
						Log.e("LOG", "assign_date==="+assign_date);
						// Every item in a request becomes its own row sharing that request's
						// status and date; a request with process "1" and two items gives two
						// "Approved" rows.
						for(int j=0;j<inarr.length();j++)
						{
							USdata  uS_data2= new USdata();
								String title,quantity;
							// A missing uniform_id or quantity becomes a single space: uniform_id
							// "12" with quantity "3" gives "12(3 pieces )", and with no quantity
							// "12(  pieces )".
							if( inarr.getJSONObject(j).getJSONObject("uniform_list").has("uniform_id"))
							{
								title=inarr.getJSONObject(j).getJSONObject("uniform_list").getString("uniform_id");
							}
							else
							{
								title=" ";
							}
							if(inarr.getJSONObject(j).getJSONObject("uniform_list").has("quantity"))
							{
								quantity=inarr.getJSONObject(j).getJSONObject("uniform_list").getString("quantity");
							}
							else
							{
								quantity=" ";
							}
								uS_data2.uniform_title=title+"("+quantity+" pieces )";
								uS_data2.uniform_status=status1;
								uS_data2.uniform_datesubmitted=assign_date;
							  al_vh.add(uS_data2);
						}
						
					}
					
				}
				else if(istatus==2)
				{
					Intent intent1 = new Intent(Uniformstatus.this, Login.class);
					alert.show_ok_go_specific_with_clear_prefs(Uniformstatus.this, null,
							"Token has expired, please login again.",intent1);
				}
				else if(istatus==0)
				{
					alert.show_ok_only_no_task(Uniformstatus.this, "", "No requested uniforms found.");
				}
				else
				{
					// For any other code a "result" string is read and shown; if it is absent,
					// getString throws and the generic message appears.
					String result  =jobj.getString("result");
					alert.show_ok_only_no_task(Uniformstatus.this, "", result);
				}
			}
			catch(Exception e)
			{
				e.printStackTrace();
				alert.show_ok_only_no_task(Uniformstatus.this, "", "Something went wrong, Please try again later.");	
			}
			 // This runs after every reply, errors included, so the list then shows whatever al_vh
			 // holds, which is empty if nothing was parsed.
			 myadap =new CustomAdapter(Uniformstatus.this);
			 lv_us.setAdapter(myadap);
		}
	}
	private class CustomAdapter extends BaseAdapter
	{
		LayoutInflater inflater;
		public CustomAdapter(Context ctx)
		{
			inflater=LayoutInflater.from(ctx);
		}
	@Override
	public int getCount() {
		return al_vh.size();
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public Object getItem(int position) {
		// Returns the position itself rather than a USdata; getView reads al_vh directly.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup viewgroup)
	{
		ViewHolder holder=null;
		// Rows are inflated once and their three TextViews cached in the tag, so recycled views
		// skip the findViewById calls.
		if(convertView==null)
		{
			convertView=inflater.inflate(R.layout.cus_list_uniforms, null);
			holder=new ViewHolder();
			holder.textview_us1 = (TextView) convertView.findViewById(R.id.tv_us1);
			holder.textview_us2 = (TextView) convertView.findViewById(R.id.tv_us2);
			holder.textview_us3 = (TextView) convertView.findViewById(R.id.tv_us3);
			convertView.setTag(holder);	
		}
		else
		{
			holder=(ViewHolder)convertView.getTag();
		}	
		holder.textview_us1.setText(al_vh.get(position).uniform_title);
		holder.textview_us2.setText(al_vh.get(position).uniform_datesubmitted);
		holder.textview_us3.setText(al_vh.get(position).uniform_status);
		
		return convertView;
	}
	}
	public class ViewHolder
	{
		TextView textview_us1, textview_us2, textview_us3;
	}
}
