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
     * Posts the signature file q for refusal rId to the URL given as the first execute argument;
     * cId is sent as management_id_for_company_name.
     */
    public UrlTaskRefusal(FRequestCallback fs,File q,String ui,String t,String cId,String date,String rId){
       this.fs=fs;
        this.filetoupload=q;
        this.uID=ui;
        this.token=t;
        this.company_id=cId;
        this.date=date;
        this.refusal_id=rId;
    }
	  @Override
	    protected String doInBackground(String... params) {
			String outputstr="";
			try{
                String requestURL=params[0];
                multipartUtility multipart = new multipartUtility(requestURL);

                multipart.addFilePart("signature",filetoupload);

                multipart.addFormField("management_id_for_company_name",company_id);
                multipart.addFormField("user_id",uID);
                multipart.addFormField("refusal_id",refusal_id);
                // date is sent unchanged as acknowledge_date, so its format is whatever the caller
                // passes.
                multipart.addFormField("acknowledge_date",date);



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
