/*
 * Posts the same occurrence fields as HttpTaskEOccur plus eoccurrence_id, with each file as a
 * numbered part, to the URL given as the first execute argument. The constructor supplies every
 * value. The background step returns the response JSON as text or, on any exception, the exception
 * message. onPostExecute then hands that string and the status field to the FRequestCallback on
 * the main thread.
 */
package com.soldanix.app.bgtask;

import android.os.AsyncTask;

import com.soldanix.app.callback.FRequestCallback;
import com.soldanix.app.httpconnections.multipartUtility;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.json.JSONObject;

/*************** Background for non url encoded param setting***********************************************************************************************************************************************************/
public class HttpTaskEditOccur extends AsyncTask<String, String, String>{
	
	List<File> filestoupload;
	FRequestCallback fs;
	boolean status=false;
	String  token,time,uID,title,occur,e_site,e_id;

    public HttpTaskEditOccur(FRequestCallback fs,List<File> filestoupload,String uid,String time,String title,String occur,String eSite,String e_id,String token){
       this.fs=fs;
        this.filestoupload=filestoupload;
        this.uID=uid;
        this.time=time;
        this.title=title;
        this.occur=occur;
        this.e_site=eSite;
        this.e_id=e_id;
        this.token=token;

    }
	
	
	@Override
    protected String doInBackground(String... params) {
		String outputstr="";
		try{
            String requestURL=params[0];

            multipartUtility multipart = new multipartUtility(requestURL);


            multipart.addFormField("eoccurrence_title",title);
            multipart.addFormField("details_of_eoccurrence",occur);
            multipart.addFormField("user_id",uID);
            multipart.addFormField("date_time",time);
            // This is the only form field beyond those HttpTaskEOccur sends. Its value comes
            // straight from the constructor's e_id argument.
            multipart.addFormField("eoccurrence_id",e_id);

            // With an empty list no image parts are added, but total_images is still sent, as 0.
            for(int i=0;i<filestoupload.size();i++)
            {
                multipart.addFilePart("eoccurrence_images"+i,filestoupload.get(i));

            }
            multipart.addFormField("eoccurrence_site",e_site);
            multipart.addFormField("total_images",""+filestoupload.size());

            JSONObject response= multipart.execute();

            // The JSON response is converted to text so both success and failure reach the
            // callback as a String.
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
        // The status passed here is the field's initial false, since doInBackground never changes
        // it.
        fs.complete(result, status);
	}
}
