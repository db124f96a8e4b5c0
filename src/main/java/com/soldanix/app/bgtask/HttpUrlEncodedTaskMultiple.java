/*
 * Uploads an incident report as one multipart form: text fields, a signature file, and two
 * numbered lists of files, incident pictures and attachments, each followed by a count field.
 * Every value comes from the constructor, and the URL comes from the first execute argument.
 * doInBackground returns the response JSON as text or the caught exception's message.
 * onPostExecute passes that string with the status field to the FRequestCallback.
 */
package com.soldanix.app.bgtask;

import android.os.AsyncTask;

import com.soldanix.app.callback.FRequestCallback;
import com.soldanix.app.httpconnections.multipartUtility;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.json.JSONObject;

public class HttpUrlEncodedTaskMultiple extends AsyncTask<String, String, String> {
	FRequestCallback fs;
	boolean status = false;
	String incident_title, date_time, incident_details, action_taken,
			reported_to_id, officer_incharge;
	String  user_id,incident_site,token;

	List <File> incident_pics;
	List<File> attachments;
	File signatureFile,camFile,attachmentFile;

	/**
	 * The URL is the first execute argument.
	 */
	public HttpUrlEncodedTaskMultiple(FRequestCallback fs,File signatureFile,List<File> incident_pics,List<File> attachments,String incident_title,String date_time,String incident_details,String action_taken,String reported_to_id,String user_id,String incidentsite,String officerincharge){
		this.fs = fs;
		this.incident_title = incident_title;
		this.date_time = date_time;
		this.incident_details = incident_details;
		this.action_taken = action_taken;
		this.reported_to_id = reported_to_id;

		this.user_id = user_id;
		this.officer_incharge=officerincharge;
		this.signatureFile=signatureFile;
		this.incident_pics=incident_pics;
		this.attachments=attachments;
		this.incident_site=incidentsite;
	}

	@Override
	protected String doInBackground(String... params) {
		// This is overwritten on every path, either by the response text or by an exception
		// message.
		String outputstr="YX";

		try{


			String requestURL = params[0];

			multipartUtility multipart = new multipartUtility(requestURL);

			multipart.addFormField("incident_title",incident_title);
			multipart.addFormField("date_time",date_time);
			multipart.addFormField("incident_details",incident_details);
			multipart.addFormField("action_taken",action_taken);
			multipart.addFormField("reported_to_id",reported_to_id);
			multipart.addFormField("user_id",user_id);
			// The same user_id value is also sent as reported_by_id, so the reporter always
			// matches the submitting user.
			multipart.addFormField("reported_by_id", user_id);
			multipart.addFormField("officer_incharge",officer_incharge);
			multipart.addFilePart("signature",signatureFile);
			multipart.addFormField("incident_site",incident_site);


			// Pictures and attachments use separate name prefixes, each with its own index. Three
			// pictures and one attachment give incident_images0 to incident_images2 and
			// file_name0, followed by total_images 3 and total_attachments 1.
			for(int i=0;i<incident_pics.size();i++)
			{
				multipart.addFilePart("incident_images"+i,incident_pics.get(i));

			}
			for(int i=0;i<attachments.size();i++)
			{
				multipart.addFilePart("file_name"+i,attachments.get(i));

			}

			multipart.addFormField("total_images",""+incident_pics.size());
			multipart.addFormField("total_attachments",""+attachments.size());

            JSONObject response= multipart.execute();

            outputstr= response.toString();
		}
		catch(IOException e){
			e.printStackTrace();
			outputstr=e.getMessage();
		}

		catch (Exception e)
		{
			e.printStackTrace();
			outputstr=e.getMessage();
		}


		return outputstr;
	}

	@Override
	protected void onProgressUpdate(String... values) {


	}

	@Override
	protected void onPostExecute(String result) {
		// The second argument is the field's initial false, because doInBackground does not change
		// status.
		fs.complete(result, status);
	}

}
