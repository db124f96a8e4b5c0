/*
 * Downloads one bitmap on a background thread from the URL given as the first execute argument,
 * then hands the bitmap, a success flag and an index to a BRequestCallback on the UI thread.
 */
package com.soldanix.app.bgtask;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.Log;

import com.soldanix.app.callback.BRequestCallback;
import com.soldanix.app.httpconnections.Utility;

public class BitmapDownloadTask extends  AsyncTask<String,String,Bitmap>
{
	BRequestCallback fs;
	boolean status = false;
	/**
	 * Never changed here, so the callback always receives 0.
	 */
	int index =0;

	public BitmapDownloadTask(BRequestCallback frc)
	{
		fs = frc;
	}

	@Override
	protected Bitmap doInBackground(String... params) {
		Bitmap httpresponse = null;

		try
		{
			Log.e("LOG", "url formed for downloading==="+params[0]);
			httpresponse = Utility.getBitmapFromURL(params[0]);
			// Set only when the download call returns without throwing.
			status=true;

		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		catch (OutOfMemoryError e) 
		{
			// Out-of-memory errors are caught too, so the callback gets a null bitmap and false
			// instead of the task failing.
			e.printStackTrace();
		}

		return httpresponse;
	}

	@Override
	protected void onProgressUpdate(String... progress) {  

	}  

	@Override
	protected void onPostExecute(Bitmap result) {

		fs.complete(result, status,index);
	} 

}
