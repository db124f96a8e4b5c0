/*
 * Shows a form for reporting an incident and uploads it once the user has signed. The form holds a
 * title, details, action taken, officer in charge, a date and time, camera photos and picked
 * files. The user's name, site and company come from the "SOMS" shared preferences. The file
 * picker, camera and signature screen are each started for a result, and onActivityResult routes
 * their replies by request code. Picked files go into attachmentsFile, photos go into
 * incidentPhotoFile as thumbnails are added to hsv_lv, and a returned signature starts the
 * multipart upload. FrCallback reads the server reply and, on success, resets the form and both
 * lists.
 */
package com.soldanix.app.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.soldanix.app.R;
import com.soldanix.app.afilechooser.utils.FileUtils;
import com.soldanix.app.alerts.alert;
import com.soldanix.app.bgtask.HttpUrlEncodedTaskMultiple;
import com.soldanix.app.callback.FRequestCallback;
import com.soldanix.app.utility.Urls;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

@SuppressLint("NewApi")
public class IncidentReport extends Activity {

	DrawerLayout drawer_layout_ir;
	ListView drawer_list_ir;
	ImageView setting_ir;
	Button attachments;
	SharedPreferences PREFS;
	TextView company_name, tv_attachments;

	/**
	 * Seeds for the date picker, taken from the current date in setData; month is zero-based, as
	 * Calendar returns it.
	 */
	private int year;
	private int month;
	private int day;
	/**
	 * The three request codes (1, 2, 4) must stay distinct, since onActivityResult tells the
	 * picker, camera and signature replies apart only by them.
	 */
	static final int REQ_IMAGE_CAMERA = 2;
	TextView edtxt_date_time;
	EditText edtxt_title, edtxt_details, edtxt_act_taken, val_off_incharge;
	ImageView img_report,img_view;
	ViewGroup hsv_lv;
	/**
	 * Date and time sent to the server as "dd-MM-yyyy hh:mm a"; its first 10 characters are the
	 * date, which showDate depends on when it replaces only the date.
	 */
	String api_date_time;
	/**
	 * Copied from val_off_incharge in addSignature just before the signature screen opens, then
	 * read when the upload starts.
	 */
	String officer_incharge;
	private Calendar calendar;
	String fdate1;
	/**
	 * Both lists only grow as files are picked or photos taken, and are cleared only after the
	 * server reports success.
	 */
	List<File> attachmentsFile = new ArrayList<File>();
	List<File> incidentPhotoFile = new ArrayList<File>();
	private static final int REQ_ATTACHMENT = 1;
	File attachsFile = null, camFile = null;
	TextView val_name,val_site;

	@Override
	public void onCreate(Bundle savedInstances) {
		super.onCreate(savedInstances);
		setContentView(R.layout.incidentreport);
		this.getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		setData();

	}

	private void setData() {
		attachments = (Button) findViewById(R.id.attchments_but);
		tv_attachments = (TextView) findViewById(R.id.tv_incident);
		company_name = (TextView) findViewById(R.id.company_name);
		edtxt_date_time = (TextView) findViewById(R.id.edtxt_date_time);
		edtxt_title = (EditText) findViewById(R.id.edtxt_title);
		edtxt_details = (EditText) findViewById(R.id.edtxt_details);
		edtxt_act_taken = (EditText) findViewById(R.id.edtxt_act_taken);
		val_off_incharge = (EditText) findViewById(R.id.val_off_incharge);
		img_report = (ImageView) findViewById(R.id.img_report);
		hsv_lv = (ViewGroup) findViewById(R.id.hsv_lv);
		val_name=(TextView)findViewById(R.id.val_name);
		val_site=(TextView)findViewById(R.id.val_site);
		
		calendar = Calendar.getInstance();
		year = calendar.get(Calendar.YEAR);
		month = calendar.get(Calendar.MONTH);
		day = calendar.get(Calendar.DAY_OF_MONTH);
		PREFS = getSharedPreferences("SOMS", Context.MODE_PRIVATE);
		val_name.setText(PREFS.getString("username", ""));
		company_name.setText(PREFS.getString("company_name", ""));
		val_site.setText(PREFS.getString("site", ""));
		img_report.setOnClickListener(clickListener);

		drawer_layout_ir = (DrawerLayout) findViewById(R.id.drawer_layout_ir);
		drawer_list_ir = (ListView) findViewById(R.id.drawer_list_ir);
		// Two separate Menuitem instances supply the drawer's adapter and its item click listener.
		drawer_list_ir.setAdapter(new Menuitem(this).drawerlist_arr_adap);
		drawer_list_ir.setOnItemClickListener(new Menuitem(this).myListener);
		setting_ir = (ImageView) findViewById(R.id.setting_ir);
		setting_ir.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				if (!drawer_layout_ir.isDrawerOpen(Gravity.END)) {
					drawer_layout_ir.openDrawer(Gravity.END);
				} else {
					drawer_layout_ir.closeDrawers();
				}

			}
		});
		// The shown value uses slashes and the API value uses dashes, and both end with the same
		// 12-hour time and AM/PM marker.
		try {
			Date date1 = new Date();
			String fdate = new SimpleDateFormat("dd/MM/yyyy").format(date1);
				fdate1 = new SimpleDateFormat("dd-MM-yyyy").format(date1);
			String ftime = new SimpleDateFormat("hh:mm a").format(date1);
			String comp_date = fdate + " " + ftime;
			api_date_time = fdate1 + " " + ftime;
			edtxt_date_time.setText(comp_date);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Rounds to the nearest pixel; at density 1.5, 89 dp gives 89 * 1.5 + 0.5 = 134.0, so 134 px.
	 */
	public int dpsToPixel(int dps) {
		final float scale = getApplicationContext().getResources()
				.getDisplayMetrics().density;
		return (int) (dps * scale + 0.5f);
	}

	public void addAttachments(View v) {

		// Accepts any openable file type; the chosen file comes back under REQ_ATTACHMENT.
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.setType("*/*");
		intent.addCategory(Intent.CATEGORY_OPENABLE);
		startActivityForResult(intent, REQ_ATTACHMENT);

	}

	public static final int REPORT_SIGNATURE = 4;

	/**
	 * The signature screen opens only when title, details and action taken are all non-empty; if
	 * several are empty, only the first in that order is reported.
	 */
	public void addSignature(View v) {

		if (edtxt_act_taken.getText().toString().equals("")
				|| edtxt_details.getText().toString().equals("")
				|| edtxt_title.getText().toString().equals(""))

		{
			if (edtxt_title.getText().toString().equals("")) {
				alert.show_ok_only_no_task(IncidentReport.this, null,
						"Title must be filled out!!");

			} else if (edtxt_details.getText().toString().equals("")) {
				alert.show_ok_only_no_task(IncidentReport.this, null,
						"Details must be filled out!!");

			} else if (edtxt_act_taken.getText().toString().equals("")) {
				alert.show_ok_only_no_task(IncidentReport.this, null,
						"Action taken must be filled out!!");

			}
		} else {
			officer_incharge=val_off_incharge.getText().toString();
			Intent intent = new Intent(IncidentReport.this, Sopsignature.class);
			startActivityForResult(intent, REPORT_SIGNATURE);

		}

	}

	/**
	 * Shared by img_report and by every placeholder added after a capture, so tapping the current
	 * empty slot always opens the camera.
	 */
	OnClickListener clickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {

			Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			if (cameraIntent.resolveActivity(getPackageManager()) != null) {
				startActivityForResult(cameraIntent, REQ_IMAGE_CAMERA);

			} else {
				alert.show_ok_only_no_task(IncidentReport.this, null,
						"No camera app is there");
			}
		}
	};

	/**
	 * The id 999 must match the one onCreateDialog checks, or no dialog is built.
	 */
	@SuppressWarnings("deprecation")
	public void open_cal(View v) {
		showDialog(999);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		if (id == 999) {
			return new DatePickerDialog(this, myDateListener, year, month, day);
		}
		return null;
	}

	private DatePickerDialog.OnDateSetListener myDateListener = new DatePickerDialog.OnDateSetListener() {
		@Override
		public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
			// DatePicker months are zero-based, so one is added before formatting.
			showDate(year, monthOfYear + 1, dayOfMonth);
		}
	};

	private void showDate(int year, int month, int day) {
		// Pads day and month to two digits, so day 5 becomes "05" and the result is always 10
		// characters plus the year's length.
		String s = String.format("%02d-%02d-%d", day, month, year);
		// substring(10) keeps the space and the time from the previous value, so picking a date
		// never changes the time; the TextView gets the same text with slashes.
		api_date_time = s + api_date_time.substring(10);
		edtxt_date_time.setText(s.replace('-', '/') + api_date_time.substring(10));
	}

	private String getStandardTime(int hr, int min) {
		String mn_txt = "" + min, am_pm;
		if (min < 10) {
			mn_txt = "0" + min;
		}
		if (hr >= 12) {
			am_pm = "PM";
		} else {
			am_pm = "AM";
		}
		return (hr > 12 ? hr - 12 : hr) + ":" + mn_txt + " " + am_pm;
	}

	String mCurrentPhotoPath;

	/**
	 * Creates a new PNG in the public Pictures folder; createTempFile adds digits to the prefix so
	 * repeated captures get distinct names.
	 */
	private File createImageFile1() throws IOException {
		// Create an image file name
		String timestamp = new SimpleDateFormat("yyyyddMM_HHmmss")
				.format(new Date());
		String imageFilename = "PNG_" + timestamp;
		File storageDir = Environment
				.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
		File image = File.createTempFile(imageFilename, /* prefix */
		".png", /* suffix */
		storageDir /* directory */
		);

		mCurrentPhotoPath = image.getAbsolutePath();
		return image;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case REQ_ATTACHMENT:
			if (resultCode == RESULT_OK) {

				// Get the Uri of the selected file
				Uri uri = data.getData();

				String paths = FileUtils.getPath(this, uri);
				// Resolved from the returned Uri through FileUtils; its length drives the size
				// check below.
				attachsFile = FileUtils.getFile(this, uri);

				Log.e("LOG", "attachsFile==" + attachsFile.length());

				// For example, 3,145,728 bytes is 3072.0 KB, which is 3.0 MB, so the file is
				// refused; exactly 2.0 MB is still accepted.
				double fileinMB = CalculateFileSizeMB(attachsFile.length());
				Log.e("LOG", " FILE SIZE MB ==" + fileinMB);
				if (fileinMB > 2) {
					alert.show_ok_only_no_task(this, ""
							,
							"Please choose file less than 2MB.");
				} else {
					// Nothing checks for repeats, so picking the same file twice queues it twice.
					attachmentsFile.add(attachsFile);
					if (attachmentsFile.size() == 1) {
						tv_attachments.setText("" + attachmentsFile.size() + "attachment");
					} else {
						tv_attachments.setText("" + attachmentsFile.size()
								+ "attachments");
					}
				}

			}

			break;
		case REQ_IMAGE_CAMERA:
			if (resultCode == RESULT_OK) {

				Bundle extras = data.getExtras();
				// With no output Uri passed to the camera, the "data" extra holds only a small
				// thumbnail bitmap, and that thumbnail is what gets saved.
				Bitmap img = (Bitmap) extras.get("data");

				// Fills the tapped slot and stops it from reacting, then appends a new 89 dp
				// placeholder and points img_report at it, so the next capture fills that one.
				img_report.setImageBitmap(img);
				img_report.setOnClickListener(null);
				img_view = new ImageView(this);
				img_view.setImageResource(R.drawable.more_img);
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(dpsToPixel(89),
						dpsToPixel(89));
				params.setMargins(dpsToPixel(5), 0, 0, 0);
				hsv_lv.addView(img_view, params);
				img_view.setOnClickListener(clickListener);
				img_report = img_view;

				// Saves the thumbnail as a PNG; on failure camFile becomes null, so nothing is
				// queued even though the thumbnail is already shown.
				try {
					camFile = createImageFile1();

					ByteArrayOutputStream bos = new ByteArrayOutputStream();
					img.compress(Bitmap.CompressFormat.PNG, 0 /*
															 * ignored for PNG
															 */, bos);
					byte[] bitmapdata = bos.toByteArray();
					FileOutputStream fos = new FileOutputStream(camFile);
					fos.write(bitmapdata);
					fos.flush();
					fos.close();

				} catch (Exception e) {
					e.printStackTrace();
					camFile = null;
					alert.show_ok_only_no_task(IncidentReport.this, null,
							"Something went wrong, please try again.");
				}

				if (camFile != null) {
					incidentPhotoFile.add(camFile);
				}

			}
			break;

		case REPORT_SIGNATURE:
			// On success the signature is always written, but the upload runs only when the
			// returned status is "done".
			if (resultCode == RESULT_OK) {
				File signfile = null;
				Bundle bundle = data.getExtras();

				SimpleDateFormat dateFormat = new SimpleDateFormat(
						"yyyy-MM-dd HH:mm:ss");
				try {
					// The signature bytes are written to a fixed name.png in the app's files folder.
					// Each submission overwrites that file.
					byte[] bArray = data.getByteArrayExtra("image");
					Bitmap bmp = BitmapFactory.decodeByteArray(bArray, 0,
							bArray.length);
					signfile = new File(getFilesDir(), "name.png");
					FileOutputStream fos = new FileOutputStream(signfile);
					bmp.compress(Bitmap.CompressFormat.PNG, 90, fos);
					fos.close();
				} catch (Exception e) {
					e.printStackTrace();
					alert.show_ok_only_no_task(IncidentReport.this, null,
							"Something went wrong, please try again.");
					return;
				}

				if (bundle.getString("status").equalsIgnoreCase("done")) {

					String token = PREFS.getString("token", null);
					String in_title = edtxt_title.getText().toString();
					String date_time = api_date_time;
					String in_det = edtxt_details.getText().toString();
					String action_taken = edtxt_act_taken.getText().toString();
					String mngr_id = PREFS.getString("mngr_id", "");
					String reported_to_id = "";
					// A manager id of "0" sends the report to the company admin instead.
					if (mngr_id.equals("0")) {
						reported_to_id = PREFS
								.getString("company_admin_id", "");
					} else {
						reported_to_id = mngr_id;
					}
					String reported_by_id = PREFS.getString("user_id", "");
					String in_site = val_site.getText().toString();
					Log.e("LOG", "officer_incharge====" + officer_incharge);

					// Stays up until FrCallback.complete dismisses it.
					prg = ProgressDialog
							.show(new ContextThemeWrapper(this,
									R.style.prgStyle), null,
									"Submitting Incident...");
					
					// Sends the signature, both file lists and the form fields to
					// Urls.incident_report; the reply comes back through FrCallback.
					new HttpUrlEncodedTaskMultiple(new FrCallback(),
							signfile, incidentPhotoFile, attachmentsFile,
							in_title, date_time, in_det, action_taken,
							reported_to_id, reported_by_id, in_site, officer_incharge)
							.execute(Urls.incident_report);

				}
			}
			break;
		default:
			break;
		}
	}

	ProgressDialog prg;

	/**
	 * Gets the upload's reply, dismisses the progress dialog, and resets the form only when the
	 * JSON field "success" equals 1.
	 */
	public class FrCallback extends FRequestCallback {

		@Override
		public void complete(String data, Boolean status) {
			prg.dismiss();
			boolean connection_status = new com.soldanix.app.activities.Menuitem(
					IncidentReport.this).isConnectingToInternet();
			// Connectivity is checked only after the reply arrives; if offline, a toast is shown
			// and the form is left unchanged.
			if (connection_status) {

				try {
					JSONObject obj = new JSONObject(data);
					// Any other success value leaves the form and lists as they are and shows no
					// message.
					if (obj.getInt("success") == 1) {
						alert.show_ok_only_no_task(IncidentReport.this, null,
								"Incident Report Submitted.");
						edtxt_title.setText("");
						edtxt_act_taken.setText("");
						val_off_incharge.setText("");
						// Resets the date and time to now, in the same two formats setData uses.
						Date date1 = new Date();
						String fdate = new SimpleDateFormat("dd/MM/yyyy")
								.format(date1);
						fdate1 = new SimpleDateFormat("dd-MM-yyyy")
								.format(date1);
						String ftime1 = new SimpleDateFormat("hh:mm a")
								.format(date1);
						String comp_date = fdate + " " + ftime1;
						api_date_time = fdate1 + " " + ftime1;
						edtxt_date_time.setText(comp_date);
						edtxt_details.setText("");
						tv_attachments.setText("");
						// The submitted files must not be sent again with the next report
						attachmentsFile.clear();
						incidentPhotoFile.clear();
						
						// Drops every added thumbnail and placeholder, then rebinds img_report to
						// the layout's own view with the empty image and the camera listener.
						if (hsv_lv.getChildCount() > 0) {

							hsv_lv.removeAllViews();
						
						}
						img_report = (ImageView) findViewById(R.id.img_report);
						img_report.setImageResource(R.drawable.more_img);
						img_report.setOnClickListener(clickListener);

					}
				} catch (Exception e) {
					e.printStackTrace();
					alert.show_ok_only_no_task(IncidentReport.this, null,
							"Something went wrong, please try again.");
				}
			} else {
				Toast.makeText(IncidentReport.this,
						"You are currently offline.", Toast.LENGTH_SHORT)
						.show();
			}
		}

	}

	/**
	 * Divides by 1024 twice to convert bytes to megabytes; the DecimalFormat results are not used,
	 * so the returned value is unrounded.
	 */
	public double CalculateFileSizeMB(long fileByte) {
		DecimalFormat dec = new DecimalFormat("0.00");
		double fileKBs = 0.0, fileMBs = 0.0;
		fileKBs = fileByte / 1024.0;
		dec.format(fileKBs).toString();
		fileMBs = (fileKBs / 1024.0);
		dec.format(fileMBs).toString();
		return fileMBs;
	}

	/**
	 * Finishes this screen, returning to the previous activity on the back stack.
	 */
	public void doBack(View v) {
		finish();
	}
}
