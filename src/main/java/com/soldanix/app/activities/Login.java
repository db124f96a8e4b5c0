/*
 * Sign-in screen that authenticates the user, stores the session, and then picks the first screen
 * to open. onCreate registers for push and, on Android 6.0 and later without phone-state
 * permission, asks for a batch of permissions and defers init to onRequestPermissionsResult. init
 * binds the fields and fills the username suggestions from emails saved locally. login posts the
 * credentials; on success, Logincallback saves the email, lets parse_login_data check the role and
 * activation flag and write the "SOMS" preferences, then calls the SOP endpoint, and fcall opens
 * Sop or Eoocurence from the acknowledged flags.
 */
package com.soldanix.app.activities;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;

import com.soldanix.app.Database.Dbhelper;
import com.soldanix.app.PushNotifications.NotificationMainClass;
import com.soldanix.app.R;
import com.soldanix.app.alerts.alert;
import com.soldanix.app.bgtask.HttpUrlEncodedTask;
import com.soldanix.app.callback.FRequestCallback;
import com.soldanix.app.utility.Urls;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class Login extends Activity 
{
	AutoCompleteTextView username;
    EditText password;
    ProgressDialog prg,prg1;

    @SuppressWarnings("unused")
	boolean loggedIn = false;

	/**
	 * role_id and error are filled by parse_login_data; dev_token holds the push registration id
	 * read in invokePush and again in login.
	 */
	String role_id="", error = "", dev_token = "";
    SharedPreferences PREFS;

	Dbhelper mDbhelper;
	ArrayList<String> ackarr;



    /**
     * Request code for the permission batch, matched in onRequestPermissionsResult to run init.
     */
    static final int REQUEST_READ_PHONE_STATE = 3;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login);
		// Push setup runs before the permission check, so it happens whichever branch below calls
		// init.
		invokePush();


        int permissionCheck = ContextCompat.checkSelfPermission(this,
                Manifest.permission.READ_PHONE_STATE);

        // Runtime permissions exist only from Android 6.0 (API 23); older devices get them at
        // install and go straight to init.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (permissionCheck != PackageManager.PERMISSION_GRANTED
                    ) {

                // Only READ_PHONE_STATE is checked, but the whole batch is requested; init then
                // waits for the permission result callback.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_NETWORK_STATE
                                , Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.INTERNET
                                , Manifest.permission.WAKE_LOCK, Manifest.permission.CAMERA,
                                Manifest.permission.READ_CALENDAR},
                        REQUEST_READ_PHONE_STATE);

            }
            else{
                init();
            }
        }

        else {


            init();
        }





	}



	public void invokePush()
	{
		// Uses the push helper to register this device and reads its registration id into
		// dev_token; only the log uses it here.
		NotificationMainClass nc = new NotificationMainClass();
		nc.notificationCall(this);
		dev_token = nc.getRegistrationId(this);
		Log.e("LOG", "dev_token====" + dev_token);
	}


    public void init()
    {
        username = (AutoCompleteTextView) findViewById(R.id.userid);
        password = (EditText) findViewById(R.id.password);
        mDbhelper = new Dbhelper(Login.this);
        addAdapterToViews();

    }

    private void addAdapterToViews() {

        // Suggestions are looked up with whatever text the field holds when init runs; a null
        // result leaves the field without an adapter.
        ArrayList<String> al = mDbhelper.getSuggestedEmail(username.getText().toString());
        Log.e("LOG", "al of added items====" + al);
        if (al != null) {
            username.setAdapter(new ArrayAdapter<String>(this, R.layout.spinner_item, al));

        }

    }


    public void login(View v)
    {

        // The untrimmed text is checked, so spaces count toward the six-character minimum even
        // though the sent password is trimmed.
        if (password.getText().toString().length() < 6) {
            alert.show_ok_only_no_task(this, "Login Failed  :", "Password must be atleast 6 characters long!!!");
        } else {
            prg = ProgressDialog.show(new ContextThemeWrapper(this, R.style.prgStyle), null, "Signing In.......");
            prg1 = new ProgressDialog(new ContextThemeWrapper(this, R.style.prgStyle));
            String user = username.getText().toString().trim();
            String pass = password.getText().toString().trim();

            // When the "reg_status" flag is unset or false, the login is sent with an empty device
            // token instead.
            boolean reg_status = getSharedPreferences("reg_status",MODE_PRIVATE).getBoolean("status",false);

            if(reg_status)
            {
                // The registration id is read again at sign-in rather than relying on the value
                // stored during onCreate.
                dev_token = new NotificationMainClass().getRegistrationId(Login.this);

                Map<String, String> para = new HashMap<String, String>();
                para.put("email", user);
                para.put("password", pass);
                para.put("device_token", dev_token);
                Log.e("LOG", "device_token=====" + dev_token);
                Log.e("LOG", "sent params =====" + para.keySet());
                new HttpUrlEncodedTask(new Logincallback(), para).execute(Urls.login);

            }
            else
            {
                Log.e("LOG","inside else");

                Map<String, String> para = new HashMap<String, String>();
                para.put("email", user);
                para.put("password", pass);
                para.put("device_token", "");
                Log.e("LOG", "sent params =====" + para.keySet());
                new HttpUrlEncodedTask(new Logincallback(), para).execute(Urls.login);
            }



        }

    }

    /**
     * Handles the sign-in response; only success 1 continues, and any other value shows the
     * server's "result" text.
     */
    public class Logincallback extends FRequestCallback
	{

		@Override
		public void complete(String data, Boolean status)
		{
			// prg was created in login before the request, so it exists here; it is dismissed
			// before parsing so every path closes it.
			prg.dismiss();
			try
			{
				JSONObject jsn = new JSONObject(data);
				int istatus = jsn.getInt("success");
				if (istatus == 1)
				{
					// The email is added to the local store only if it is not there yet, which
					// keeps the suggestion list free of duplicates.
					ArrayList<String> al = mDbhelper.getAllEmails();
					if (!al.contains(username.getText().toString())) {
						mDbhelper.insertEmailInDatabase(username.getText().toString());
						Log.e("LOG", "value inserted ==========" + username.getText().toString());
					}

					// False means the account was rejected or parsing threw, with an alert
					// already shown either way.
					boolean parse_status = parse_login_data(jsn);
					if(parse_status)
					{

                        // These values were written by saveDataPref inside parse_login_data just
                        // above, and PREFS is first assigned there, so this block must run after
                        // that call.
                        Map<String, String> para = new HashMap<String, String>();
                        para.put("user_id", PREFS.getString("user_id",null));
                        para.put("token", PREFS.getString("token",null));
                        para.put("company_id", PREFS.getString("company_id",null));
                        new HttpUrlEncodedTask(new fcall(), para).execute(Urls.sop_data);


					}

				} else
				{
					alert.show_ok_only_no_task(Login.this, "Login Failed :", jsn.getString("result"));
				}
			} catch (Exception e)
			{
                Log.e("Inside catch","exception =  "+e.getMessage());
				// Bad JSON or a missing "success" or "result" key ends here with the connection
				// failure message.
				alert.show_ok_only_no_task(Login.this, "Login Failed :", "Failed to connect to server, please try again.");
			}

		}
	}


    /**
     * Reads the SOP list and chooses the next screen; both branches call finish so Login is not
     * left on the back stack.
     */
    class fcall extends FRequestCallback
    {
        @Override
        public void complete(String data, Boolean status) {

            // A new list for each response, so flags from an earlier response cannot affect this
            // choice.
            ackarr = new ArrayList<>();
            try {
                JSONObject j = new JSONObject(data);
                JSONArray jarr = j.getJSONArray("soplist");
                for (int i = 0; i < jarr.length(); i++) {

                    // getString also converts a numeric value, so a JSON 0 becomes "0" and still
                    // matches the check below.
                    String acked = jarr.getJSONObject(i).getString("acknowledged");
                    ackarr.add(acked);
                }
            } catch (Exception e) {
                // A parse failure keeps whatever flags were read so far; if none were read, the
                // list has no "0" and the user goes to Eoocurence.
                Log.e("catch", "" + e.getMessage());
            }

            Log.e("LOG","ackarr contents  =  "+ackarr);

            // any unacknowledged SOP sends the user to the SOP screen first
            if(ackarr.contains("0"))
            {
              Intent intent = new Intent(Login.this,Sop.class);
                startActivity(intent);
                finish();

            }
            else
            {
                Intent intent = new Intent(Login.this,Eoocurence.class);
                startActivity(intent);
                finish();

            }


        }
    }

	/**
	 * Returns true only when the account has role "5", is active, and its data has been saved;
	 * every false path has already shown an alert.
	 */
	private boolean parse_login_data(JSONObject jsn) {
		// PREFS is first assigned here, which Logincallback relies on when it reads the saved
		// session afterwards.
		PREFS = getSharedPreferences("SOMS", MODE_PRIVATE);
		boolean status = false;
		try 
		{

            String token = jsn.getString("token");
			role_id = jsn.getString("role_id");

            // Any role other than "5" is refused with an alert and nothing is saved.
            if(role_id.equalsIgnoreCase("5")) {
                JSONObject user_detail = jsn.getJSONObject("user_details");
                String active = user_detail.getString("active");
                    // Only an "active" value of "1" (ignoring case) lets the login go ahead.
                    if (!active.equalsIgnoreCase("1")) {
                        alert.show_ok_only_no_task(Login.this, "Error:", "Your account is not activated.");
                    } else {

                        JSONObject company_details = jsn.getJSONObject("company_details");
                        String company_admin_id = company_details.getString("company_user_id");
                        String company_name = company_details.getString("company_name");

                        String user_id = user_detail.getString("id");
                        String username1 = user_detail.getString("name");
                        String company_id = user_detail.getString("company_id");
                        String site = user_detail.getString("site");
                        String nric = user_detail.getString("nric_no");
                        String man_name = user_detail.getString("assigned_to_name");
                        String mngr_id = user_detail.getString("assigned_to");

                        // "NA" is swapped for a single space so screens that show the manager name
                        // show it blank.
                        if(man_name.equalsIgnoreCase("NA"))
                            man_name = " ";

                        String u_email = user_detail.getString("email");
                        String u_mob_no = user_detail.getString("mobile");

                        String usr_img = user_detail.getString("user_image");
                        loggedIn = true;


                        // Upper-cases the first letter, so "acme" becomes "Acme". An empty name
                        // throws, and the method returns false after the catch's alert.
                        String fcompanyName = company_name.substring(0,1).toUpperCase()+company_name.substring(1,company_name.length());
                        String fusername = username1.substring(0,1).toUpperCase()+username1.substring(1,username1.length());

                        saveDataPref(user_id, token, company_id, fusername, company_admin_id, fcompanyName, site, nric, man_name, u_email, u_mob_no, usr_img,mngr_id);
                        status = true;
                    }


            }
            else
            {
                alert.show_ok_only_no_task(Login.this,null,"You are not allowed to login in this app.");
            }


		}

		catch (Exception e) 
		{
			error=e.getMessage();
            e.printStackTrace();
			alert.show_ok_only_no_task(Login.this, "Login Failed :", "Failed to connect to server, please try again.");
		}
		return status;
	}

	/*
	 * Save data in pref.
	 */
	private void saveDataPref(String user_id, String token, String company_id,
                              String username, String company_admin_id, String company_name,
                              String site, String nric, String manager_name, String u_email,
                              String u_mob_no, String user_image_url, String mngr_id) {

		// apply writes to disk in the background, but the in-memory values change at once, so the
		// reads in Logincallback that follow see them. LeaveStatus reads token, user_id,
		// company_id and company_name from this store.
		SharedPreferences.Editor edit = PREFS.edit();
		edit.putString("user_id", user_id);
		edit.putString("token", token);
		edit.putString("company_id", company_id);
		edit.putString("username", username);
		edit.putString("company_admin_id", company_admin_id);
		edit.putString("company_name", company_name);
		edit.putString("site", site);
		edit.putString("nric", nric);
		edit.putString("manager_name", manager_name);
		edit.putString("u_email", u_email);
		edit.putString("u_mob_no", u_mob_no);
		edit.putString("u_image_url", user_image_url);
        edit.putString("mngr_id", mngr_id);
		edit.apply();
	}

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case REQUEST_READ_PHONE_STATE: {
                // The sign-in form needs none of these, so it is set up whatever the answer.
                init();
                break;
            }

        }
    }
}
