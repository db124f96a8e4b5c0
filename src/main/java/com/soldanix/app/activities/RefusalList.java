/*
 * Shows the signed-in user's training refusals as a list and opens one for acknowledgement.
 * onCreate reads user_id and token from the "SOMS" preferences, shows a progress dialog and starts
 * a GET request to the refusal list URL. GCallback parses the reply into four parallel lists
 * indexed by row position and builds the adapter over the titles. Tapping a row starts
 * TrainingRefusal for a result under REF_ACK. When that screen returns status "Done", the lists
 * are cleared and the same request is sent again, so the list shows the new acknowledgement.
 */
package com.soldanix.app.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.soldanix.app.R;
import com.soldanix.app.alerts.alert;
import com.soldanix.app.bgtask.HttpUrlEncodedTaskGet;
import com.soldanix.app.callback.FRequestCallback;
import com.soldanix.app.utility.Urls;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

public class RefusalList extends Activity{

	ListView refList;	
	String user_id,token,company_id,fdate;
	SharedPreferences prefs;
	ProgressDialog prg;
	TextView company_name;
	/**
	 * These four lists are parallel: entry i of each describes row i, so they are filled and
	 * cleared together. ref_titles also backs the adapter directly.
	 */
	ArrayList<String> ref_titles = new ArrayList<String>();
    ArrayList<String> ref_ack = new ArrayList<String>();
    ArrayList<String> ref_ids = new ArrayList<String>();
    ArrayList<String> ref_date = new ArrayList<String>();
    /**
     * Request code matched in onActivityResult to recognise a return from TrainingRefusal.
     */
    public static final int REF_ACK=2;
    ListView list_drawer;
    DrawerLayout drawer;
    ImageView setting_icon;
    
	@Override
	public void onCreate(Bundle savedInstances)
	{
		super.onCreate(savedInstances);
		setContentView(R.layout.refusal_list);
		prefs = getSharedPreferences("SOMS", MODE_PRIVATE);
		
		prg = new ProgressDialog(new ContextThemeWrapper(this,R.style.prgStyle));
		
		refList = (ListView) findViewById(R.id.listref);
		
		// Initialising the drawer
		list_drawer = (ListView)findViewById(R.id.drawer_list_mom);
		drawer = (DrawerLayout)findViewById(R.id.drawer_layout_mom);
		setting_icon = (ImageView)findViewById(R.id.setting_mom);
		list_drawer.setAdapter(new Menuitem(RefusalList.this).drawerlist_arr_adap);
	    list_drawer.setOnItemClickListener(new Menuitem(RefusalList.this).myListener);
	    // Toggles the drawer at the END edge: it opens the drawer when it is closed and otherwise
	    // closes all drawers.
	    setting_icon.setOnClickListener(new View.OnClickListener() {				
			@Override
			public void onClick(View v) {
				if(!drawer.isDrawerOpen(Gravity.END))
				{
					drawer.openDrawer(Gravity.END);
				}
				else
				{
					drawer.closeDrawers();
				}
				
				
			}
		});
		
		user_id = prefs.getString("user_id", "");
		token = prefs.getString("token", "");
		
		company_name = (TextView) findViewById(R.id.company_name);
		company_name.setText(prefs.getString("company_name",""));
		
		prg.setMessage("Loading.......");
		prg.show();
		// The token and user_id travel in the query string. GCallback.complete handles the reply
		// and dismisses prg first.
		new HttpUrlEncodedTaskGet(new GCallback()).execute(Urls.refusal_list+"?token="+token+"&user_id="+user_id);
		
	}
	
	public void doBack(View v)
	{
		finish();
	}

	@Override
	protected void onActivityResult(int requestcode, int resultcode, Intent data) {
		super.onActivityResult(requestcode, resultcode, data);
        
	                switch (requestcode) 
	                {
	                	case REF_ACK:
			                 // Only an OK result whose extras carry status "Done", in any case,
			                 // triggers a reload. Any other result leaves the list as it is.
			                 if (resultcode == RESULT_OK && data.getExtras().getString("status").equalsIgnoreCase("Done")) 
			                 {
			            	 	// Reload the list after a refusal was acknowledged
			            	 	ref_titles.clear();
			            	 	// All four lists are cleared, not only the titles, so the next
			            	 	// load starts them at equal length. The adapter wraps ref_titles
			            	 	// itself, so notifying it empties the visible list.
			            	 	ref_ack.clear();
			            	 	ref_ids.clear();
			            	 	ref_date.clear();
			            	 	((ArrayAdapter) refList.getAdapter()).notifyDataSetChanged();
				              	
			            	 	// The dialog is shown again because GCallback dismisses it as soon
			            	 	// as the reply arrives.
			            	 	prg.setMessage("Loading.......");
			        			prg.show();
			        			
				              	new HttpUrlEncodedTaskGet(new GCallback()).execute(Urls.refusal_list+"?token="+token+"&user_id="+user_id);				              	
			                 }
			                break;	                
	                
		        }		    
    
	 	
	}
	

	/**
	 * Handles the refusal-list reply. A success value of 1 fills the lists and the adapter, and 2
	 * sends the user to Login with the preferences cleared. Any other value does nothing beyond
	 * dismissing the dialog. Any exception, including a badly formed date, shows a generic retry
	 * alert.
	 */
	private class GCallback extends FRequestCallback {

		@Override
		public void complete(String data, Boolean status) {
            Log.e("LOG","res====="+data);
			prg.dismiss();
			try
			{  				
			    JSONObject jobj = new JSONObject(data);
			    int success=jobj.getInt("success");				
				if(success==1)
				{					
					JSONArray jsonArray = jobj.getJSONArray("data");
					
					  // An empty array still falls through after the alert and builds an empty
					  // adapter.
					  if(jsonArray.length()==0)
		              {
		            	 alert.show_ok_only_close_current(RefusalList.this, null, "No training refusals found.");
		              }
					 for (int i = 0; i < jsonArray.length(); i++)
					   {
					      String date = jsonArray.getJSONObject(i).getString("date");
					      // The date is split at its first space. For "DD-MM-YYYY HH:MM", date1 is
					      // "DD-MM-YYYY" and time1 is " HH:MM", with the leading space kept. A
					      // value with no space makes indexOf return -1, so substring throws and
					      // control goes to the catch.
					      String date1=date.substring(0,date.indexOf(" "));
					      
					 	  String time1=date.substring(date.indexOf(" "),date.length());
					      String ref_id = jsonArray.getJSONObject(i).getString("id");
					      int acknowledge = jsonArray.getJSONObject(i).getInt("acknowledge");
         
					     SimpleDateFormat sdf1= new SimpleDateFormat("dd/MM/yyyy");
						 DateFormat df2= new SimpleDateFormat("dd-MM-yyyy");
						
							
						 // Parses date1 as dd-MM-yyyy and formats it again with slashes, so
						 // "DD-MM-YYYY" becomes "DD/MM/YYYY". The stored ref_date is that value,
						 // then a space, then time1.
						 Date cov_date = df2.parse(date1);
						 String fdate = sdf1.format(cov_date);	
					 
                       
					      // The int flag is stored as its decimal string. Titles are numbered from
					      // 1, so the third item reads "Refusal3".
					      ref_ack.add(acknowledge+"");
					      ref_date.add(fdate+" "+time1);
	                      ref_titles.add("Refusal"+(i+1));
	                      ref_ids.add(ref_id);
					   }					   	
		                  Log.e("LOG","ref_ack==="+ref_ack);
		                  Log.e("LOG","ref_date==="+ref_date);
		                  // Each successful load replaces any earlier adapter with a new one over
		                  // ref_titles.
		                  ArrayAdapter refAdapter=new ArrayAdapter(RefusalList.this,R.layout.mytextview,ref_titles);
					      refList.setAdapter(refAdapter);
									
					
					refList.setOnItemClickListener(new AdapterView.OnItemClickListener()
					{
						@Override
						public void onItemClick(AdapterView<?> adapterView, View view,int position, long id) 
						{
							// The row position indexes the parallel lists to pass that refusal's
							// ack flag, formatted date and id.
							Intent intent = new Intent(RefusalList.this, TrainingRefusal.class);
							intent.putExtra("ack",ref_ack.get(position));
							intent.putExtra("ref_date",ref_date.get(position));
							intent.putExtra("refusal_id",ref_ids.get(position));
							startActivityForResult(intent, REF_ACK);
						}
					});
					
					
				}
				else if(success==2)
				{
					Intent intent = new Intent(RefusalList.this, Login.class);
					alert.show_ok_go_specific_with_clear_prefs(RefusalList.this, null, "Token has expired, please login again.", intent);
				}
			}
			catch (Exception e1) {
				e1.printStackTrace();
				alert.show_ok_only_no_task(RefusalList.this, null, "Something went wrong, please try again.");
			}	
			
		}
		
	}

	
}
