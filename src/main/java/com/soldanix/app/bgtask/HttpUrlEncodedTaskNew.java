/*
 * Uploads one file as the image part of a multipart form to the URL given as the first execute
 * argument. The form also carries acknowledged set to 1, the user id and the token. The background
 * step returns the response JSON as text or an exception message. onPostExecute hands that text to
 * the FRequestCallback together with the status field.
 */
package com.soldanix.app.bgtask;

import android.os.AsyncTask;
import android.util.Log;

import com.soldanix.app.callback.FRequestCallback;
import com.soldanix.app.httpconnections.multipartUtility;

import java.io.File;
import java.io.IOException;

import org.json.JSONObject;

public class HttpUrlEncodedTaskNew extends AsyncTask<String, String, String>
{
	
	File filetoupload;
	FRequestCallback fs;
	boolean status=false;
	String  uID,token;

    /**
     * Posts an acknowledgement image for user userId with token to the URL given as the first
     * execute argument.
     */
    public HttpUrlEncodedTaskNew(FRequestCallback fs,File fileUpload,String userId,String token)
    {
        this.fs=fs;
        this.filetoupload =fileUpload;
        this.uID=userId;
        this.token=token;
    }

	  @Override
	    protected String doInBackground(String... params) {
			String outputstr="";
			try{
                String requestURL=params[0];
                multipartUtility multipart = new multipartUtility(requestURL);

                multipart.addFilePart("image",filetoupload);
                // acknowledged is always 1, so only the image, user id and token vary between
                // calls.
                multipart.addFormField("acknowledged","1");
                multipart.addFormField("user_id",uID);
                multipart.addFormField("token",token);

                // File.toString yields the file's path, so this logs which file and user were
                // used, at error level.
                Log.e("filetoupload",""+filetoupload+","+uID);

                JSONObject response= multipart.execute();

                // The JSON object is serialised back to a string for the callback.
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
            // Nothing in this class assigns status, so the second argument is false whether result
            // holds JSON or an exception message.
            fs.complete(result, status);
		}


}
