/*
 * Uploads the signature file for one warning, with acknowledge set to "1", the user id and the
 * warning id, to the URL passed to execute. It hands the JSON reply text, or an error message, to
 * an FRequestCallback on the UI thread. WarningForm passes a URL that already carries the token as
 * a query parameter.
 */
package com.soldanix.app.bgtask;

import android.os.AsyncTask;

import com.soldanix.app.callback.FRequestCallback;
import com.soldanix.app.httpconnections.multipartUtility;

import java.io.File;
import java.io.IOException;

import org.json.JSONObject;

public class EncodedTaskWarning extends AsyncTask<String, String, String> {
	
	FRequestCallback fs;
	boolean status = false;
	String token1,uID,warning_id;
	File filetoupload;
	
	public EncodedTaskWarning(FRequestCallback frc,File fileUpload,String userId, String warning_id)
	{
		fs = frc;
		filetoupload = fileUpload;
		uID = userId;
		this.warning_id = warning_id;
	}
	
	@Override
	protected String doInBackground(String... params) {
		String output = "";

		try
		{

			/** sending data to backend */
			multipartUtility multipart = new multipartUtility(params[0]);

			  // The file part goes first, ahead of the text fields.
			  multipart.addFilePart("signature", filetoupload);

			  multipart.addFormField("acknowledge","1");
			  
			  multipart.addFormField("user_id", uID);

			  multipart.addFormField("warning_id",warning_id);
			  
			  JSONObject o = multipart.execute();
			  output = o.toString();
			  
			

		}catch (IOException e) {
			e.printStackTrace();
			// The message may be null; AckCallback in WarningForm treats any reply that is not
			// JSON as a failure.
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
		// status stays false, so the callback's flag is always false.
		fs.complete(result, status);
	}

}
