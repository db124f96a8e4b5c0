/*
 * Posts a multipart form of equipment entries with a signature file to the URL given as the first
 * execute argument, on a background thread, and passes the reply or the error message to an
 * FRequestCallback on the UI thread. The constructor's assigned_by is sent as acknowledged_by and
 * assigned_to as issued_by.
 */
package com.soldanix.app.bgtask;

import android.os.AsyncTask;

import com.soldanix.app.callback.FRequestCallback;
import com.soldanix.app.httpconnections.multipartUtility;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONObject;

public class EncodedTaskArrayEq extends AsyncTask<String, String, String> {
	
	FRequestCallback fs;
	boolean status = false;
	String token1;
	File signatureFile;
	String assigned_by,assigned_to,sel_rd_text;
	ArrayList<String> sel_ids,val_qts,val_des,val_rem;
	
	public EncodedTaskArrayEq(FRequestCallback frc,File sig,String token,String assigned_by,String assigned_to,ArrayList<String> sel_ids,ArrayList<String> val_qts,ArrayList<String> val_des,ArrayList<String> val_rem,String sel_rd_text)
	{
		fs = frc;
		token1 = token;
		signatureFile = sig;
		this.assigned_by = assigned_by;
		this.assigned_to = assigned_to;
		this.sel_ids = sel_ids;
		this.val_des = val_des;
		this.val_rem = val_rem;
		this.val_qts = val_qts;
		this.sel_rd_text = sel_rd_text;
	}

	@Override
	protected String doInBackground(String... params) {
		String output = "";

		try
		{

			/** sending data to backend */
			multipartUtility multipart = new multipartUtility(params[0]);
			
			 multipart.addFormField("acknowledged_by", assigned_by);

			 multipart.addFormField("issued_by",assigned_to);

			 multipart.addFormField("request_process","0");
			  
			 // The selected request type text is sent as given.
			 multipart.addFormField("request_type", sel_rd_text);
			 
			 for (int i = 0; i < sel_ids.size(); i++) {
				multipart.addFormField("equipment_id[]", sel_ids.get(i));
			}
			 
			 // Remarks, quantities and descriptions are all looped over the size of val_qts and
			 // keyed by the matching sel_ids entry, so sel_ids, val_rem and val_des need at least
			 // that many entries; id ["3"] with quantity ["2"] gives quantity[3]=2.
			 for (int i = 0; i < val_qts.size(); i++) {
				 multipart.addFormField("remark["+sel_ids.get(i)+"]", val_rem.get(i));
			}
			 
			 for (int i = 0; i < val_qts.size(); i++) {
				 multipart.addFormField("quantity["+sel_ids.get(i)+"]", val_qts.get(i));
			}
			 
			 for (int i = 0; i < val_qts.size(); i++) {
				 multipart.addFormField("description["+sel_ids.get(i)+"]", val_des.get(i));
			}
			 
			  multipart.addFilePart("signature", signatureFile);
			  JSONObject o = multipart.execute();
			  output = o.toString();
			  
			  

		}catch (IOException e) {
			e.printStackTrace();
			// The exception message replaces the JSON reply and may be null.
			output = e.getMessage();
		}catch (Exception e) {
			e.printStackTrace();
			output = e.getMessage();
		}
		
		return output;
	}
	
	@Override  
	protected void onProgressUpdate(String... progress) {  
	}  
	
	@Override
	protected void onPostExecute(String result) 
	{
		// status stays false, so the callback's flag is always false here.
		fs.complete(result, status);
	}

}
