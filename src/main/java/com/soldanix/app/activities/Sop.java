/*
 * Lists the standard operating procedures for the user's company and collects a signature to
 * acknowledge them. getSopData sends user_id, token and company_id, and Soplistcallback parses the
 * reply through parseJSON_sop into four parallel lists. The callback then shows the titles through
 * CategoryAdapter and sets up the Acknowledge button from the acknowledged flags. If any flag is
 * "0", the button starts Sopsignature; the returned image is written to a PNG in app storage and
 * uploaded. Ackcallback then records the acknowledgement in preferences and leads on to
 * IncidentReport.
 */
package com.soldanix.app.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.soldanix.app.R;
import com.soldanix.app.alerts.alert;
import com.soldanix.app.bgtask.HttpUrlEncodedTask;
import com.soldanix.app.bgtask.HttpUrlEncodedTaskNew;
import com.soldanix.app.callback.FRequestCallback;
import com.soldanix.app.utility.Urls;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Sop extends Activity {

	

	/**
	 * Request code for the Sopsignature screen, checked in onActivityResult.
	 */
	public static final int SIGNATURE=1;

	String token_to_send, id_to_send,sopID, sop_id_to_send,companyid_to_send;

	ListView listViewh,list_drawer;
	
	DrawerLayout drawer;
	
	ImageView setting_icon;

	CategoryAdapter l_adapter;
	
	/**
	 * sop_titles, list_des, sop_ids and sop_ackarr are parallel: index i of each belongs to list
	 * row i. They are only appended to, and only in parseJSON_sop.
	 */
	ArrayList<String> sop_titles = new ArrayList<String>();
	
	ArrayList<String> list_des = new ArrayList<String>();

	ArrayList<String> sop_ids = new ArrayList<String>();
	
	ArrayList<String> sop_ackarr = new ArrayList<String>();
	
	/**
	 * Receives one holder for each row view that CategoryAdapter inflates; recycled views are not
	 * added again.
	 */
	ArrayList<ViewHolder> list_item_data = new ArrayList<ViewHolder>();
	int ack;
	Button acknowledge;
	
	SharedPreferences PREFS;
	ProgressDialog prg;
	/**
	 * Holds the same list object as sop_titles once parseJSON_sop returns it, and CategoryAdapter
	 * reads from it.
	 */
	ArrayList<String> result;
	TextView company_name;	
	
	@Override
	public void onCreate(Bundle savedInstances) {
		super.onCreate(savedInstances);
		setContentView(R.layout.sop);

		listViewh = (ListView) findViewById(R.id.listh1);
		
		PREFS = getSharedPreferences("SOMS", MODE_PRIVATE);
		
		company_name = (TextView) findViewById(R.id.company_name);
		company_name.setText(PREFS.getString("company_name",""));
		
		// Initialising the drawer
				list_drawer = (ListView)findViewById(R.id.drawer_list_ir);
				drawer = (DrawerLayout)findViewById(R.id.drawer_layout_ir);
				setting_icon = (ImageView)findViewById(R.id.setting_shift);
				list_drawer.setAdapter(new Menuitem(Sop.this).drawerlist_arr_adap);
			    list_drawer.setOnItemClickListener(new Menuitem(Sop.this).myListener);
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
		
		// This call also creates prg, which later steps in onActivityResult rely on.
		getSopData();
	}
	
	@Override
    protected void onActivityResult(int reqcode, int resultcode, Intent data) {

           switch (reqcode) {

			case SIGNATURE:

						// Only an OK result whose status extra equals "done", in any case, leads
						// to an upload. The "image" extra holds the signature as encoded image
						// bytes.
						if (resultcode == Activity.RESULT_OK) 
						{
                            String getstatus = data.getExtras().getString("status");

                            if(getstatus.equalsIgnoreCase("done") )
                            {
                            	try
                        		{
	                            	byte[] byteArray = data.getByteArrayExtra("image");
									 
									// A null byte array throws at its length. A failed decode
									// returns null, and compress then throws. Either way the catch
									// shows the retry alert.
									Bitmap bmp = BitmapFactory.decodeByteArray(byteArray, 0, byteArray.length);
									
									// Save the signature and upload it as the SOP acknowledgement
									File signFile = new File(getFilesDir(), "signRefusal.png");
								     FileOutputStream fos = new FileOutputStream(signFile);
								     // The same file is overwritten on each signing. PNG is
								     // lossless, so the quality argument of 0 does not change the
								     // output.
								     bmp.compress(Bitmap.CompressFormat.PNG, 0, fos);
								     fos.close();
								     
								     prg.setMessage("Loading............");
										prg.show();
								     
								     // Uploads the file with the stored user_id and token. Ackcallback
								     // handles the reply.
								     new HttpUrlEncodedTaskNew(new Ackcallback(),signFile,PREFS.getString("user_id", null),PREFS.getString("token", null)).execute(Urls.sop_ack);
                        		}
								    catch(Exception e)
								    {
								    	e.printStackTrace();
								    	alert.show_ok_only_no_task(Sop.this, null, "Something went wrong, Please try again.");
								    }
                            }
						}
                        
                        break;

           }

    }

	/**
	 * Reads the credentials from preferences on each call and creates prg, which the list callback
	 * dismisses. Missing keys put null values into the parameter map.
	 */
	public void getSopData() {

		PREFS = getSharedPreferences("SOMS", MODE_PRIVATE);
		id_to_send = PREFS.getString("user_id", null);
		token_to_send = PREFS.getString("token", null);
		sop_id_to_send = PREFS.getString("sop_id", null);
		companyid_to_send=PREFS.getString("company_id", null);
		prg = ProgressDialog.show(new ContextThemeWrapper(this, R.style.prgStyle), null, "Loading...");
		Map<String, String> para = new HashMap<String, String>();
		para.put("user_id", id_to_send);
		para.put("token", token_to_send);
		para.put("company_id", companyid_to_send);
		Log.e("LOG","sent params ===="+para);
		new HttpUrlEncodedTask(new Soplistcallback(), para).execute(Urls.sop_data);

	}

	/**
	 * Row adapter over result. getCount reads result lazily, so result must be assigned before the
	 * ListView first asks for rows. getItem returns the position itself rather than the title.
	 */
	private class CategoryAdapter extends BaseAdapter {
		private LayoutInflater mInflater;

		public CategoryAdapter(Context context) {
			mInflater = LayoutInflater.from(context);

		}

		public int getCount() {
			return result.size();
		}

		public Object getItem(int position) {
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		/**
		 * The holder is stored as the view tag. Text is set on every call, so a reused row shows its
		 * own title.
		 */
		public View getView(int position, View view, ViewGroup parent) {
			ViewHolder holder;

			if (view == null) {
				holder = new ViewHolder();
				view = mInflater.inflate(R.layout.listitem, null);
				holder.text_name = (TextView) view.findViewById(R.id.tv_li);
				list_item_data.add(holder);
				view.setTag(holder);
			} else {
				holder = (ViewHolder) view.getTag();
			}
			holder.text_name.setText(result.get(position));
			return view;
		}

	}

	/**
	 * Handles the SOP list reply, checking connectivity only after the reply has arrived; when
	 * offline it just shows a toast. A success value of 0 means no SOPs, 1 fills the list, and 2
	 * sends the user to Login with the preferences cleared. Parsing errors show a retry alert. The
	 * button and row-click setup below runs in every case.
	 */
	class Soplistcallback extends FRequestCallback {

		@Override
		public void complete(String data, Boolean status) {		
			JSONObject jsn;
			prg.dismiss();
            if(new Menuitem(Sop.this).isConnectingToInternet())
			{
			try {

				jsn = new JSONObject(data);
				int istatus = jsn.getInt("success");
				if (istatus == 0) {
					alert.show_ok_only_no_task(Sop.this, null, "No Standard operating procedure found.");
				}
				else if (istatus == 1)
				{
					// The adapter is created before result is set. This works because the adapter
					// reads result only when the ListView queries it after setAdapter.
					l_adapter = new CategoryAdapter(Sop.this);
					result = parseJSON_sop(data);
					listViewh.setAdapter(l_adapter);

				}
				else if (istatus == 2) {
					Intent intent = new Intent(Sop.this, Login.class);
					// Reading the error field throws if the field is absent. In that case the
					// Login alert is skipped and the catch shows the generic alert instead.
					jsn.getString("error");
					alert.show_ok_go_specific_with_clear_prefs(Sop.this, null,"Token has expired, please login again.", intent);
				}

			}

			catch (Exception e) {

				alert.show_ok_only_no_task(Sop.this, null, "Something went wrong, Please try again.");
			}
			
            }

            else
            {
			Toast.makeText(Sop.this, "You are currently offline.", Toast.LENGTH_SHORT).show();
            }
            // Acknowledge button depends on whether any SOP is still unacknowledged
            if(sop_ackarr.contains("0")) 
    		{
            	// Any "0" flag means at least one SOP is not yet acknowledged. The preference is
            	// set false with a synchronous commit, and the button opens the signature screen.
            	acknowledge = (Button)findViewById(R.id.ack);
            	
            	SharedPreferences.Editor edit = PREFS.edit();					
        		edit.putBoolean("AllSopsAcknowleged",false);
        		edit.commit();
            	
            	acknowledge.setOnClickListener(new View.OnClickListener() {
    				@Override
    				public void onClick(View v) {
    					
    					Intent intent = new Intent(Sop.this, Sopsignature.class);
    					startActivityForResult(intent, SIGNATURE);
    					
    				}
    			});
    			
    		}
    		else
    		{
    			acknowledge = (Button)findViewById(R.id.ack);
    			Log.e("LOG","sop_ackarr.size()===="+sop_ackarr.size());
    			
    			// With no SOPs loaded, including after an offline or failed reply, the button only
    			// gets its label here and no listener. Otherwise every SOP is acknowledged, so the
    			// flag is set true and the button just closes the screen.
    			if(sop_ackarr.size()==0)
    			{
    				acknowledge.setText("Acknowledge");
    			}
    			else
    			{
    				acknowledge.setText("Acknowledged");
    				SharedPreferences.Editor edit = PREFS.edit();					
            		edit.putBoolean("AllSopsAcknowleged",true);
            		edit.commit();
    				
    				acknowledge.setOnClickListener(new View.OnClickListener() {
         				
         				@Override
         				public void onClick(View v) 
         				{	
         					    finish();
         				  
         				}
         			});
    			}
    		}
            
            // Open the description of the selected SOP
            listViewh.setOnItemClickListener(new AdapterView.OnItemClickListener()
			{

				@Override
				public void onItemClick(AdapterView<?> adapterView, View view,int position, long id) 
				{
					// The position indexes the parallel lists. The stored user id and token travel
					// along as extras for the detail screen.
					Intent intent = new Intent(Sop.this, Sopdes.class);
					intent.putExtra("TITLE", sop_titles.get(position));
					intent.putExtra("DES", list_des.get(position));
					intent.putExtra("USERID", id_to_send);
					intent.putExtra("TOKEN", token_to_send);
					intent.putExtra("SOPID", sop_ids.get(position));
					intent.putExtra("ACK",sop_ackarr.get(position));
					startActivity(intent);
				}
			});

		}

	}

	/**
	 * Reads all four fields of each soplist entry before appending any of them, so the parallel
	 * lists stay equal in length. sopID keeps the last id seen, and the method returns sop_titles
	 * itself. A success value other than 1, or a JSONException, shows an alert. Entries added
	 * before the failure stay in the lists.
	 */
	public ArrayList<String> parseJSON_sop(String data) {
		try {
			// getting top level hash
			JSONObject jobj = new JSONObject(data);

			int istatus = jobj.getInt("success");
			if (istatus == 1) 
			{
				JSONArray j_arr = jobj.getJSONArray("soplist");
				for (int i = 0; i < j_arr.length(); i++) 
				{
					JSONObject j_in_obj = j_arr.getJSONObject(i);

					String sop_title = j_in_obj.getString("title");
					String sop_des = j_in_obj.getString("description");
					String sop_ack = j_in_obj.getString("acknowledged");
					sopID = j_in_obj.getString("id");
					sop_ackarr.add(sop_ack);
					sop_titles.add(sop_title);
					sop_ids.add(sopID);
					list_des.add(sop_des);
				}

			} else {
				alert.show_ok_only_no_task(Sop.this, "", "Success is not true");
			}

		}

		catch (JSONException e) {
			Log.e("Catch: ", " " + e.getMessage());
			alert.show_ok_only_no_task(Sop.this, "",
					e.getMessage());

		}

		return sop_titles;
	}

	/**
	 * Row holder kept as the view tag so that recycled rows skip findViewById.
	 */
	class ViewHolder {
		TextView text_name;

	}

	public void doBack(View v)
	{
		finish();
	}
	
	/**
	 * Set true by Ackcallback and then written to the "sopacknowleged" preference.
	 */
	boolean sopacknowledged;
	/**
	 * Handles the reply to the signature upload. On success 1 it stores the flag with apply and
	 * shows an alert that leads to IncidentReport. Other values are ignored once the dialog
	 * closes, and exceptions show their message.
	 */
	public class Ackcallback extends FRequestCallback
	{
		
		@Override
		public void complete(String data, Boolean result) 
		{
			Log.e("dta",""+data);
			prg.dismiss();
			try
			{
				JSONObject json = new JSONObject(data);
				int status = json.getInt("success");
				if(status==1)
				{
						
						sopacknowledged = true;
						SharedPreferences.Editor pref = PREFS.edit();
						pref.putBoolean("sopacknowleged", sopacknowledged);
						pref.apply();
					
						Log.e("prefs Sopsignature",""+PREFS.getBoolean("sopacknowleged", false));
						
				      Intent intent = new Intent(Sop.this, IncidentReport.class);
				      alert.show_ok_go_specific(Sop.this, null, "You have acknowledged sop successfully.", intent);
				}
				
			}
			catch(Exception e)
			{
				Log.e("inside catch","");
				alert.show_ok_only_no_task(Sop.this, null, e.getMessage());
			}
		}
	}
}
