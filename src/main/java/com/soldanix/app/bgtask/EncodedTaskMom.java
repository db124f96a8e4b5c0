/*
 * Uploads one file as the "image" part, together with acknowledged set to "1", the user id, the
 * token and mom_id, to the URL given as the first execute argument. The JSON reply text, or the
 * error message, goes to an FRequestCallback on the UI thread.
 */
package com.soldanix.app.bgtask;

import android.os.AsyncTask;
import android.util.Log;

import com.soldanix.app.callback.FRequestCallback;
import com.soldanix.app.httpconnections.multipartUtility;

import java.io.File;
import java.io.IOException;

import org.json.JSONObject;

public class EncodedTaskMom extends AsyncTask<String, String, String> {
	FRequestCallback fs;
	boolean status = false;
	String uID,mom_id,token1;
	File filetoupload;
	
	public EncodedTaskMom(FRequestCallback frc,File fileUpload,String userId, String token, String mom_id)
	{
		fs = frc;
		filetoupload = fileUpload;
		uID = userId;
		token1 = token;
		this.mom_id = mom_id;
	}
	@Override
	protected String doInBackground(String... params) {
		String output = "";

		try
		{

			/** sending data to backend */
			multipartUtility multipart = new multipartUtility(params[0]);

			  // The file part comes before the text fields, and here the token travels in the
			  // body, not in the URL.
			  multipart.addFilePart("image", filetoupload);

			  multipart.addFormField("acknowledged","1");
			  
			  multipart.addFormField("user_id", uID);

			  multipart.addFormField("token",token1);
			  
			  multipart.addFormField("mom_id", mom_id);

			  Log.e("filetoupload",filetoupload+","+uID);
			  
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
		// status is never set to true, so the callback always receives false.
		fs.complete(result, status);
	}

}
