/*
 * Posts an eoccurrence id and one attachment id as multipart form fields to the URL given to
 * execute, on a background thread. The JSON reply text, or an error message, goes to an
 * FRequestCallback on the UI thread.
 */
package com.soldanix.app.bgtask;

import android.os.AsyncTask;

import com.soldanix.app.callback.FRequestCallback;
import com.soldanix.app.httpconnections.multipartUtility;

import java.io.IOException;

import org.json.JSONObject;

public class HttpTaskDelAttach extends AsyncTask<String, String, String> {
	FRequestCallback fs;
	boolean status = false;
	String token1,e_id,attch_file_to_del;
	
	public HttpTaskDelAttach(FRequestCallback frc,String token,String e_id,String attchfile)
	{
		fs = frc;
		attch_file_to_del = attchfile;
		this.e_id = e_id;
		token1 = token;
	}
	@Override
	protected String doInBackground(String... params) {
		String output = "";

		try
		{

			/** sending data to backend */
			multipartUtility multipart = new multipartUtility(params[0]);

			  multipart.addFormField("eoccurrence_id",e_id);
			 
			  // The attachment id uses the field name ending in 0 and total_images is "1", so the
			  // count matches the single indexed field.
			  multipart.addFormField("delete_eoccurrence_image_id0", attch_file_to_del);
			  
			  multipart.addFormField("total_images","1");
			  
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
		// status is never set to true here, so the callback always receives false.
		fs.complete(result, status);
	}

}
