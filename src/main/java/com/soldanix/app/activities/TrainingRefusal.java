/*
 * Displays a training refusal for the signed-in user and records its acknowledgement with the
 * server. Session values (user id, token, company) come from the "SOMS" preferences, and the
 * refusal's ack flag, date and id come from the starting intent. ackRefusal opens Sopsignature
 * only when ack is "0"; the returned PNG is written to signRefusal.png in the app's files dir and
 * uploaded by UrlTaskRefusal with the current timestamp. RefCallback then acts on the server's
 * success code.
 */
package com.soldanix.app.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.TextView;

import com.soldanix.app.R;
import com.soldanix.app.alerts.alert;
import com.soldanix.app.bgtask.UrlTaskRefusal;
import com.soldanix.app.callback.FRequestCallback;
import com.soldanix.app.utility.Urls;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;

/**
 * Shows one training refusal and lets the user acknowledge it by signing. A successful
 * acknowledgement returns RESULT_OK with "status" = "Done", which makes RefusalList reload.
 */
public class TrainingRefusal extends Activity {
	/**
	 * Request code for the signature screen.
	 */
	public static final int REFUSAL_SIGN = 3;
	TextView tv_ref_name, tv_ref_date, company_name;
	String ack, ref_date, refusal_id, uID, token, company_id;
	SharedPreferences PREFS;
	/**
	 * Shown while the upload runs and dismissed as the first step of RefCallback.complete.
	 */
	ProgressDialog prg;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.training_refusal);
		PREFS = getSharedPreferences("SOMS", Activity.MODE_PRIVATE);
		prg = new ProgressDialog(new ContextThemeWrapper(TrainingRefusal.this, R.style.prgStyle));

		ack = getIntent().getStringExtra("ack");
		ref_date = getIntent().getStringExtra("ref_date");
		refusal_id = getIntent().getStringExtra("refusal_id");
		uID = PREFS.getString("user_id", "");
		token = PREFS.getString("token", "");
		company_id = PREFS.getString("company_id", "");

		tv_ref_name = (TextView) findViewById(R.id.tv_ref_name);
		tv_ref_date = (TextView) findViewById(R.id.tv_ref_date);
		company_name = (TextView) findViewById(R.id.company_name);
		tv_ref_name.setText(PREFS.getString("username", ""));
		tv_ref_date.setText(ref_date);
		company_name.setText(PREFS.getString("company_name", ""));
	}

	public void ackRefusal(View v) {
		// Any other value of ack, including null when the extra is missing, is treated as already
		// acknowledged.
		if ("0".equalsIgnoreCase(ack)) {
			Intent intent = new Intent(TrainingRefusal.this, Sopsignature.class);
			startActivityForResult(intent, REFUSAL_SIGN);
		} else {
			alert.show_ok_only_no_task(this, null, "You have already acknowledged this training refusal.");
		}
	}

	public void doBack(View v) {
		finish();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only a Sopsignature result with status "done" starts the upload; Back on that screen
		// finishes with no result, so the result code check fails first and nothing happens.
		if (requestCode == REFUSAL_SIGN && resultCode == Activity.RESULT_OK
				&& data.getExtras().getString("status").equalsIgnoreCase("done")) {
			try {
				// The PNG bytes are written as they are and uploaded as the signature file.
				byte[] bArray = data.getByteArrayExtra("image");
				File signfile = new File(getFilesDir(), "signRefusal.png");
				FileOutputStream fos = new FileOutputStream(signfile);
				fos.write(bArray);
				fos.close();

				// The acknowledgement time is formatted as yyyy-MM-dd HH:mm:ss in the device's
				// default time zone.
				String ack_date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
				prg.setMessage("Loading.....");
				prg.show();
				// The token travels both in the query string and as a task argument.
				new UrlTaskRefusal(new RefCallback(), signfile, uID, token, company_id, ack_date, refusal_id).execute(Urls.storerefusal + "?token=" + token);
			} catch (Exception e) {
				e.printStackTrace();
				alert.show_ok_only_no_task(this, null, "Something went wrong, please try again.");
			}
		}
	}

	private class RefCallback extends FRequestCallback {

		@Override
		public void complete(String result, Boolean status) {
			prg.dismiss();
			Log.e("LOG", "res====" + result);
			try {
				JSONObject jObject = new JSONObject(result);
				int success = jObject.getInt("success");
				// The result intent is set before the alert, so it is already in place when the
				// alert's OK closes this screen.
				if (success == 1) {
					Intent i = new Intent();
					i.putExtra("status", "Done");
					setResult(RESULT_OK, i);
					alert.show_ok_only_close_current(TrainingRefusal.this, null, "You have acknowledged this training refusal.");
				} else if (success == 2) {
					Intent intent = new Intent(TrainingRefusal.this, Login.class);
					alert.show_ok_go_specific_with_clear_prefs(TrainingRefusal.this, null, "Token has expired, please login again.", intent);
				} else {
					// Any other code, and a reply that is not JSON or lacks "success" (caught
					// below), shows the same retry message.
					alert.show_ok_only_no_task(TrainingRefusal.this, null, "Something went wrong, please try again.");
				}
			} catch (Exception e) {
				e.printStackTrace();
				alert.show_ok_only_no_task(TrainingRefusal.this, null, "Something went wrong, please try again.");
			}
		}
	}
}
