/*
 * Runs a request through HttpUtility in the background against the URL given as the first execute
 * argument, with the parameter map turned into a query string. The response text and a success
 * flag then go to an FRequestCallback on the main thread.
 */
package com.soldanix.app.bgtask;

import android.os.AsyncTask;
import android.util.Log;

import com.soldanix.app.callback.FRequestCallback;
import com.soldanix.app.httpconnections.HttpUtility;

import java.util.Map;

/*************** For url encoded param setting***********************************************************************************************************************************************************/	
public class HttpUrlEncodedTask extends AsyncTask<String, String, String>
{
	Map<String,String> parameters;
	FRequestCallback fs;
	boolean status=false;
	public HttpUrlEncodedTask(FRequestCallback fs,Map<String,String> para)
	{
		this.fs=fs;
		this.parameters=para;

	}

	@Override
	protected String doInBackground(String... params)
	{
		String response="";
		try {
            String requestURL = params[0];
            HttpUtility httpUtility=new HttpUtility(requestURL);
            Log.e("LOG","URL FORMED====="+requestURL);

            // This runs before executeRequest so that the parameters are already set when the
            // request is executed.
            httpUtility.createQueryStringForParameters(parameters);
            response=httpUtility.executeRequest();
            Log.e("responseATHHTp",""+response);
            // This is reached only when no exception was thrown. On any exception status stays
            // false and the exception message is returned in place of the response.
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
		// The status written in the background is read here after doInBackground has finished.
		fs.complete(result, status);
	}
}
