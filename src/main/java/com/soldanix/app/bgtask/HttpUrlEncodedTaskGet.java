/*
 * Fetches the URL given as the first execute argument using HttpUtilityGet.webDataUsingGet in the
 * background. It then hands the response text, plus whether the fetch finished without an
 * exception, to an FRequestCallback.
 */
package com.soldanix.app.bgtask;

import android.os.AsyncTask;
import android.util.Log;

import com.soldanix.app.callback.FRequestCallback;
import com.soldanix.app.httpconnections.HttpUtilityGet;

/*************** For url encoded param setting***********************************************************************************************************************************************************/	
public class HttpUrlEncodedTaskGet extends AsyncTask<String, String, String>
{
	FRequestCallback fs;
	boolean status=false;
	public HttpUrlEncodedTaskGet(FRequestCallback fs)
	{
		this.fs=fs;

	}

	@Override
	protected String doInBackground(String... params)
	{
		String response="";
		try {
            String requestURL = params[0];
            Log.e("LOG","get url formed==="+ requestURL);
            HttpUtilityGet httpUtilityGet=new HttpUtilityGet();
            response=httpUtilityGet.webDataUsingGet(requestURL);
            Log.e("responseATHHTp",""+response);
            // This is set only after webDataUsingGet returns. The catch leaves it false and
            // returns the exception message instead.
            status=true;

		} catch (Exception e)
		{
			response=e.getMessage();
            Log.e("catch encodedtask","exception"+e.getMessage());

		}

		return response;
	}


	@Override
	protected void onProgressUpdate(String... values) 
	{

	}
	
	@Override
	protected void onPostExecute(String result) 
	{
		// AsyncTask runs this on the main thread after doInBackground, so the status written there
		// is visible here.
		fs.complete(result, status);
	}
}
