/*
 * Posts a multipart form made from the constructor values and a signature file to the URL given as
 * the first execute argument, on a background thread. The reply text goes to an FRequestCallback
 * on the UI thread. doInBackground adds the fixed fields, then one uniform_id[] entry for each
 * selected id, then size and quantity entries keyed by those ids, and the signature last. It
 * returns the JSON reply as a string.
 */
package com.soldanix.app.bgtask;

import android.os.AsyncTask;

import com.soldanix.app.callback.FRequestCallback;
import com.soldanix.app.httpconnections.multipartUtility;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONObject;

public class EncodedTaskArray extends AsyncTask<String, String, String> {
	
	FRequestCallback fs;
	boolean status = false;
	String token1;
	File signatureFile;
	String assigned_by,assigned_to,submitted_date,remark;
	ArrayList<String> sel_ids,sel_size_ids,val_qts;
	
	public EncodedTaskArray(FRequestCallback frc,File sig,String token,String assigned_by,String assigned_to,ArrayList<String> sel_ids,ArrayList<String> sel_size_ids,ArrayList<String> val_qts,String submitted_date,String remark)
	{
		fs = frc;
		token1 = token;
		signatureFile = sig;
		this.assigned_by = assigned_by;
		this.assigned_to = assigned_to;
		this.sel_ids = sel_ids;
		this.sel_size_ids = sel_size_ids;
		this.val_qts = val_qts;
		this.submitted_date = submitted_date;
		this.remark = remark;
	}

	@Override
	protected String doInBackground(String... params) {
		String output = "";

		try
		{

			/** sending data to backend */
			multipartUtility multipart = new multipartUtility(params[0]);
			
			 multipart.addFormField("assigned_by", assigned_by);

			 multipart.addFormField("assigned_to",assigned_to);

			 // request_process is always sent as "0".
			 multipart.addFormField("request_process","0");
			  
			 multipart.addFormField("submitted_date", submitted_date);
			 
			 multipart.addFormField("remark", remark);
			 
			 for (int i = 0; i < sel_ids.size(); i++) {
				multipart.addFormField("uniform_id[]", sel_ids.get(i));
			}
			 // Entry i of sel_size_ids is keyed by entry i of sel_ids, so sel_ids needs at least
			 // as many entries; ids ["4","9"] with sizes ["2","5"] give uniform_size_id[4]=2 and
			 // uniform_size_id[9]=5.
			 for (int i = 0; i < sel_size_ids.size(); i++) {
				 multipart.addFormField("uniform_size_id["+sel_ids.get(i)+"]", sel_size_ids.get(i));
			}
			 
			 
			 // Quantities use the same pairing by index with sel_ids, so sel_ids needs at least as
			 // many entries as val_qts.
			 for (int i = 0; i < val_qts.size(); i++) {
				 multipart.addFormField("quantity["+sel_ids.get(i)+"]", val_qts.get(i));
			}

			  multipart.addFilePart("signature", signatureFile);
			  JSONObject o = multipart.execute();
			   output = o.toString();
			  
			  

		}catch (IOException e) {
			e.printStackTrace();
			// On failure the exception message takes the place of the JSON, so the callback can
			// get text that is not JSON, or null.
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
		// status is never set to true here, so the callback's flag is always false and success has
		// to be read from the result text.
		fs.complete(result, status);
	}

}
