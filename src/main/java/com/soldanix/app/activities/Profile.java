/*
 * Shows the signed-in user's profile from the "SOMS" prefs, with a side drawer menu, a downloaded
 * profile photo and a change-password dialog. onCreate calls initProfileScreen, which fills the
 * views and calls getImageBitmap. That method starts BitmapDownloadTask, whose result PImgDownload
 * shows and saves. The password path runs changePassword, then UpdatePassword, then
 * HttpUrlEncodedTask, and finally fcallbackpassword. The prg field is shared: UpdatePassword
 * replaces it with a newly shown dialog, and each callback dismisses whichever dialog prg
 * currently holds.
 */
package com.soldanix.app.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.soldanix.app.R;
import com.soldanix.app.alerts.alert;
import com.soldanix.app.bgtask.BitmapDownloadTask;
import com.soldanix.app.bgtask.HttpUrlEncodedTask;
import com.soldanix.app.callback.BRequestCallback;
import com.soldanix.app.callback.FRequestCallback;
import com.soldanix.app.utility.Urls;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class Profile extends Activity {
	//DRAWER
	DrawerLayout drawer;
	ListView list_drawer;
	ImageView setting_icon;
	
	TextView val_mob_p, val_nric_p,val_c_p, val_site_p,txtEmail,off_name,company_name;
	EditText ed_old_pass, ed_new_pass, ed_conf_pass;
	ImageView img_profile;
	SharedPreferences PREFS;
	ProgressDialog prg;
	
	@Override
	public void onCreate(Bundle savedInstances) {
		super.onCreate(savedInstances);
		setContentView(R.layout.profile);
		// Keeps the soft keyboard hidden when the screen opens.
		getWindow().setSoftInputMode(
				android.view.WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		PREFS = getSharedPreferences("SOMS", MODE_PRIVATE);
		prg=new ProgressDialog(new ContextThemeWrapper(this, R.style.prgStyle));
		initProfileScreen();
	}

	private void initProfileScreen() {
		val_mob_p = (TextView) findViewById(R.id.val_mob_p);
		val_nric_p = (TextView) findViewById(R.id.val_nric_p);
		val_c_p = (TextView) findViewById(R.id.val_c_p);
		val_site_p = (TextView) findViewById(R.id.val_site_p);
		txtEmail = (TextView) findViewById(R.id.txtEmail);
		off_name = (TextView) findViewById(R.id.off_name);
		company_name = (TextView) findViewById(R.id.company_name);
		img_profile = (ImageView) findViewById(R.id.img_profile);
		
		// The company name pref fills both the profile field and the header.
		val_c_p.setText(PREFS.getString("company_name", ""));
		company_name.setText(PREFS.getString("company_name", ""));
		val_mob_p.setText(PREFS.getString("u_mob_no", ""));
		val_nric_p.setText(PREFS.getString("nric", ""));
		val_site_p.setText(PREFS.getString("site", ""));
		txtEmail.setText(PREFS.getString("u_email", ""));
		off_name.setText(PREFS.getString("username", ""));
		
		list_drawer=(ListView)findViewById(R.id.drawer_list);
		drawer=(DrawerLayout)findViewById(R.id.drawer_layout);
		setting_icon=(ImageView)findViewById(R.id.setting_ps);
		// The adapter and the click listener come from two separate Menuitem instances.
		list_drawer.setAdapter(new Menuitem(this).drawerlist_arr_adap);
		list_drawer.setOnItemClickListener(new Menuitem(this).myListener);
		// The settings icon toggles the drawer on the END side, opening it when closed and closing
		// it otherwise.
		setting_icon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if(!(drawer.isDrawerOpen(Gravity.END))){
					drawer.openDrawer(Gravity.END);
					}
					else
						drawer.closeDrawers();
			}
		});
		getImageBitmap();
	}

	/**
	 * Downloads the photo only when a "u_image_url" pref exists. The progress dialog shown here is
	 * dismissed by PImgDownload. The catch handles only exceptions thrown while starting the task.
	 */
	public void getImageBitmap(){
		String u_img_url=PREFS.getString("u_image_url",null);
		Log.e("LOG", "u_img_url==="+u_img_url);
		if(u_img_url!=null){
		Log.e("LOG", "inside downloading image==="+u_img_url);
		try {
			prg.setMessage("Loading.......");
			prg.show();
			new BitmapDownloadTask(new PImgDownload()).execute(u_img_url);
		} catch (Exception e) {
			e.printStackTrace();
			// fall back to the default image
			img_profile.setImageResource(R.drawable.no_image);
			}
	}
		else {
			Log.e("LOG", "no image of user is present");
		}
	} 
	
	/**
	 * Only the new password's length is checked here. For example, "abc12" (5 characters) gets the
	 * "at least 6" alert, and nothing is sent. The confirmation goes to the server as
	 * password_confirmation.
	 */
	public void changePassword(View v) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		LayoutInflater layoutInflaterAndroid = getLayoutInflater();
		View updatePasswordView = layoutInflaterAndroid.inflate(
				R.layout.update_pass, null);
		ed_old_pass = (EditText) updatePasswordView
				.findViewById(R.id.ed_old_pass);
		ed_new_pass = (EditText) updatePasswordView
				.findViewById(R.id.ed_new_pass);
		ed_conf_pass = (EditText) updatePasswordView
				.findViewById(R.id.ed_conf_pass);
		ed_old_pass.setText("");
		ed_old_pass.setHint("Please enter old password");
		ed_new_pass.setText("");
		ed_new_pass.setHint("Please enter new password");
		ed_conf_pass.setText("");
		ed_conf_pass.setHint("Confirm the password");

		builder.setView(updatePasswordView)
				.setPositiveButton("Save", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						String ltext2 = ed_new_pass.getText().toString();
						String ltext1 = ed_old_pass.getText().toString();
						String ltext3 = ed_conf_pass.getText().toString();
						if (ltext2.length() < 6) {
							new AlertDialog.Builder(Profile.this)
									.setTitle(
											"Password must be atleast 6 characters long!!")
									.setPositiveButton("Ok",
											new DialogInterface.OnClickListener() {
												public void onClick(
														DialogInterface dialog,
														int which) {
													dialog.dismiss();
												}
											}).show();
						} else {
							UpdatePassword(ltext1, ltext2, ltext3);
							dialog.cancel();
						}
					}
				})
				.setNegativeButton("Cancel",new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	private void UpdatePassword(String old_password, String new_password,String confirm_pass) {
		// prg is replaced by this newly shown dialog, so fcallbackpassword dismisses this one.
		prg = ProgressDialog.show(
				new ContextThemeWrapper(this, R.style.prgStyle), null,
				"Loading......");
		Map<String, String> para = new HashMap<String, String>();
		para.put("token", PREFS.getString("token", ""));
		para.put("old_password", old_password);
		para.put("password", new_password);
		para.put("password_confirmation", confirm_pass);
		para.put("user_id", PREFS.getString("user_id", ""));
		// Only the parameter names are logged, not their values.
		Log.e("LOG", "params snt are==="+para.keySet());
		new HttpUrlEncodedTask(new fcallbackpassword(), para).execute(Urls.change_password);
	}

	public void update_street(View v) {

	}

	public void update_state(View v) {

	}

	public void update_email(View v) {

	}

	public void update_phone(View v) {

	}

	public void update_nric(View v) {

	}

	public void update_city(View v) {

	}

	/**
	 * Request code for the gallery picker started by uploadPhoto.
	 */
	private static int RESULT_LOAD_IMG = 1;
	public void uploadPhoto(View v) {
		Intent galleryintent = new Intent(Intent.ACTION_PICK,
				MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		startActivityForResult(galleryintent, RESULT_LOAD_IMG);

	}

	@Override
	public void onActivityResult(int requestcode, int resultcode,
			Intent data) {
		super.onActivityResult(requestcode, resultcode, data);
	}
 
	public void doBack(View v) {
		finish();
	}

	/**
	 * Parses the change-password response and tells the user the outcome. Unparsable data shows
	 * the generic error alert.
	 */
	public class fcallbackpassword extends FRequestCallback {
		@Override
		public void complete(String data, Boolean status) {
			prg.dismiss();
			try {
				JSONObject parentobj = new JSONObject(data);
				// Success 1 means the password changed. Success 2 means the token expired: prefs
				// are cleared and the Login screen opens. Any other value says it wasn't changed.
				if (parentobj.getInt("success") == 1) {
					alert.show_ok_only_no_task(Profile.this, null,"Password changed successfully.");
				} else if (parentobj.getInt("success") == 2) {
					final Intent in_token_expired = new Intent(Profile.this,Login.class);
					alert.show_ok_go_specific_with_clear_prefs(Profile.this,null, "Token has expired, please login again.",in_token_expired);
					} else {
					alert.show_ok_only_no_task(Profile.this, null,"Password not changed, please try again.");
				}
			} catch (Exception e) {
				e.printStackTrace();
				alert.show_ok_only_no_task(Profile.this, null,"Something went wrong, please try again.");
			}
		}
	}
	// Profile Image Download
		public class PImgDownload extends BRequestCallback {
			@Override
			public void complete(Bitmap data, Boolean status, Integer id) {
				if(new Menuitem(Profile.this).isConnectingToInternet()){	
				Log.e("LOG", "bitmap data =="+data);
				prg.dismiss();
				img_profile.setImageBitmap(data);
				File profileFolder=new File(Environment.getExternalStorageDirectory(), "profileImage");
				// The folder is created only once; mkdir does not create missing parent folders.
				if(!profileFolder.exists())
					profileFolder.mkdir();
				File profileFile=new File(profileFolder, "profile.png");
				FileOutputStream outstream;
				try {
					outstream = new FileOutputStream(profileFile);
					data.compress(Bitmap.CompressFormat.PNG, 0, outstream);
					outstream.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
				// commit writes the pref synchronously before the method continues.
				PREFS.edit().putString("Pimagepath",Environment.getExternalStorageDirectory()+"/profileImage/profile.png").commit();
							
				if (data == null) {
					img_profile.setImageResource(R.drawable.no_image);
				}
			} else {
				prg.dismiss();
				Toast.makeText(Profile.this,"You are currently offline." , Toast.LENGTH_SHORT).show();
			}
		    }
		}
	
}
