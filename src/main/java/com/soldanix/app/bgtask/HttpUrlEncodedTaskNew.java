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
     * Posts an acknowledgement image for user ui with token t to the URL given as the first
     * execute argument.
     */
    public HttpUrlEncodedTaskNew(FRequestCallback fs,File q,String ui,String t)
    {
        this.fs=fs;
        this.filetoupload =q;
        this.uID=ui;
        this.token=t;
    }

	  @Override
	    protected String doInBackground(String... params) {
			String outputstr="";
			try{
                String requestURL=params[0];
                multipartUtility multipart = new multipartUtility(requestURL);

                multipart.addFilePart("image",filetoupload);
                // Always sends acknowledged as "1"; this task has no way to send another value.
                multipart.addFormField("acknowledged","1");
                multipart.addFormField("user_id",uID);
                multipart.addFormField("token",token);

                Log.e("filetoupload",""+filetoupload+","+uID);

                JSONObject reponse= multipart.execute();

                outputstr= reponse.toString();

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
		/**
		 * status stays false, so complete gets false even on success.
		 */
		@Override
		protected void onPostExecute(String result) {
            fs.complete(result, status);
		}


}
