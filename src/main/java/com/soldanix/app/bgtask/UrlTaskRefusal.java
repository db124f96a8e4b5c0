/*
 * Sends a multipart form to the URL given as the first execute argument. The form carries the
 * given file as the signature part plus the company id, user id, refusal id and date, all captured
 * by the constructor. The background step returns the response JSON as text or an exception
 * message. onPostExecute hands that text and the status field to the FRequestCallback.
 */
package com.soldanix.app.bgtask;

import android.os.AsyncTask;

import com.soldanix.app.callback.FRequestCallback;
import com.soldanix.app.httpconnections.multipartUtility;

import java.io.File;
import java.io.IOException;

import org.json.JSONObject;

public class UrlTaskRefusal extends AsyncTask<String, String, String>{
	
	File filetoupload;
	FRequestCallback fs;
	boolean status=false;
	String  uID,token,company_id,date,refusal_id;

    /**
     * Posts the signature file for refusal refusalId to the URL given as the first execute argument;
     * companyId is sent as management_id_for_company_name.
     */
    public UrlTaskRefusal(FRequestCallback fs,File fileUpload,String userId,String token,String companyId,String date,String refusalId){
       this.fs=fs;
        this.filetoupload=fileUpload;
        this.uID=userId;
        this.token=token;
        this.company_id=companyId;
        this.date=date;
        this.refusal_id=refusalId;
    }
	  @Override
	    protected String doInBackground(String... params) {
			String outputstr="";
			try{
                String requestURL=params[0];
                multipartUtility multipart = new multipartUtility(requestURL);

                // The file is sent under the part name signature whatever the file itself is
                // called.
                multipart.addFilePart("signature",filetoupload);

                // The form names differ from the Java field names: company_id goes out as
                // management_id_for_company_name and date as acknowledge_date.
                multipart.addFormField("management_id_for_company_name",company_id);
                multipart.addFormField("user_id",uID);
                multipart.addFormField("refusal_id",refusal_id);
                multipart.addFormField("acknowledge_date",date);



                JSONObject response= multipart.execute();
                // Both the success path and the catch blocks leave a String, so the callback
                // always gets text.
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
            // AsyncTask calls this on the main thread once doInBackground returns. status is still
            // its initial false here.
            fs.complete(result, status);
		}
}
