/*
 * Runs a leave application screen: the user's name, NRIC, site and company come from shared
 * preferences, and leave categories and recommenders are fetched from the server once in onCreate.
 * CatCAllback fills index-aligned lists that back a single-choice category list and a recommender
 * spinner. Two date dialogs set the from and to dates, and the second one's minimum is tied to the
 * chosen start date. The day count is then filled in, and SaveLeave posts everything for
 * Ackcallback to report. emailLeave runs a separate chain: takeScreenshot, then createPdf, then
 * addImage, sharing the bitmap, pdfFolder, output and document fields to build a PDF and hand it
 * to a send intent.
 */
package com.soldanix.app.activities;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.lowagie.text.BadElementException;
import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Image;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.PdfWriter;
import com.soldanix.app.R;
import com.soldanix.app.alerts.alert;
import com.soldanix.app.bgtask.HttpUrlEncodedTask;
import com.soldanix.app.bgtask.HttpUrlEncodedTaskGet;
import com.soldanix.app.callback.FRequestCallback;
import com.soldanix.app.utility.Urls;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The dialog ids 90 and 91 tie open_cal and open_cal1 to the matching branches of onCreateDialog
 * and onPrepareDialog.
 */
public class LeaveForm extends Activity{
	
	/**
	 * Filled by SaveLeave just before the submit request; recommended_by falls back to the company
	 * admin id when no recommenders were loaded.
	 */
	String company_id,leave_id,recommended_by,leave_status;
	/**
	 * Opened by createPdf on the PDF file and handed to PdfWriter in addImage, so createPdf must
	 * run its storage branch before addImage.
	 */
	FileOutputStream output;
	
	ImageView setting_icon;
	ListView list_drawer,ll1_leave;
	DrawerLayout drawer;
	String token,name,user_id,nric,site;
	SharedPreferences PREFS;
	ProgressDialog prg;
	/**
	 * Created in addImage and closed at the end of createPdf.
	 */
	Document document;
	
	/**
	 * Today's year, month and day, set in onCreate; both date dialogs open on this date. month is
	 * zero-based, as Calendar returns it.
	 */
	private int year;
	private int month;
	private int day ;
	private Calendar calendar;
	
	DatePicker picker1,picker2;
	
	/**
	 * date1 and date2 are the unpadded d/M/yyyy text shown on screen, fdate1 and fdate2 the
	 * zero-padded dd/MM/yyyy forms fed to get_count_of_days, and api_date1 and api_date2 the
	 * dd-MM-yyyy forms sent to the server.
	 */
	String date1,api_date1,date2,api_date2,fdate1,fdate2,leave_from,leave_to,days_diff,total_leaves;
	/**
	 * The parsed start date, set by showDate; it is the minimum for the end-date picker and stays
	 * null until a start date is picked.
	 */
	Date fdate;
	int pos;

	TextView company_name;
	TextView tv_uname,tv_nric,tv_site,tv_date,edl,ed2l;
	TextView tv_appby,tv_lst,tv_upby;
	RelativeLayout rel_status;
	/**
	 * cat_al, cat_id_al and m_data share one index per category, so a selected position in m_data
	 * picks its id from cat_id_al.
	 */
	ArrayList<String> cat_al = new ArrayList<String>();
	ArrayList<String> cat_id_al = new ArrayList<String>();
	/**
	 * Index-aligned with the spinner rows, since manager_al is the spinner's data; SaveLeave reads
	 * the id at the spinner's selected position.
	 */
	ArrayList<String> manager_al = new ArrayList<String>();
	ArrayList<String> manager_id_al = new ArrayList<String>();
	/**
	 * Each row map holds "maintext" (category name) and "checked" (Boolean); at most one row is
	 * true at a time.
	 */
	final ArrayList<HashMap<String, Object>> m_data = new ArrayList<HashMap<String, Object>>();
	EditText ed3l;
	Spinner sp_rcm;
	Holder holder1;
	ArrayList<CheckBox> ch_tv = new ArrayList<CheckBox>();
	Button ack_leave;
	/**
	 * Request code matched in onActivityResult.
	 */
	public static final int SAVE_LEAVE = 11;
	
	
	public void onCreate(Bundle savedInstances){
		super.onCreate(savedInstances);
		setContentView(R.layout.leave_form);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		// The same preferences file supplies the token, user details and company_admin_id used
		// later.
		PREFS = getSharedPreferences("SOMS", Context.MODE_PRIVATE);
		tv_uname = (TextView)findViewById(R.id.tv_uname_f);
		tv_nric = (TextView)findViewById(R.id.tv_nric_st);
		tv_site = (TextView)findViewById(R.id.tv_site_l);
		tv_date = (TextView)findViewById(R.id.tv_date_f);
		edl = (TextView)findViewById(R.id.edl);
		ed2l = (TextView)findViewById(R.id.ed2l);
		ed3l = (EditText)findViewById(R.id.ed3l);
		sp_rcm = (Spinner)findViewById(R.id.sp_rcm);
		ack_leave = (Button)findViewById(R.id.ack_leave);
		
		ll1_leave = (ListView)findViewById(R.id.ll1_leave);
		ll1_leave.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
		
		company_name=  (TextView)findViewById(R.id.company_name);
		company_name.setText(PREFS.getString("company_name", ""));
		
		company_id = PREFS.getString("company_id", "");
		
		calendar = Calendar.getInstance();
		
		year = calendar.get(Calendar.YEAR);
		month = calendar.get(Calendar.MONTH);
		day = calendar.get(Calendar.DAY_OF_MONTH);
		
		
		name = PREFS.getString("username", "");
		token = PREFS.getString("token", "");
		
		user_id = PREFS.getString("user_id", "");
		nric = PREFS.getString("nric", "");
		site = PREFS.getString("site", "");
		
		// One dialog is shared by both server requests; each callback dismisses it first thing.
		prg = new ProgressDialog(new ContextThemeWrapper(this, R.style.prgStyle));
		
		Date today_date = new Date();
		DateFormat format1 = new SimpleDateFormat("dd/MM/yyyy");
		String f_today_date =  format1.format(today_date);
		
		tv_date.setText(f_today_date);
		tv_uname.setText(name);
		tv_nric.setText(nric);
		tv_site.setText(site);
		
		list_drawer = (ListView)findViewById(R.id.drawer_list_mom);
		drawer = (DrawerLayout)findViewById(R.id.drawer_layout_ir);
		setting_icon = (ImageView)findViewById(R.id.setting_mom);
		
		// Two separate Menuitem instances are created, one supplying the drawer adapter and one
		// its click listener.
		list_drawer.setAdapter(new Menuitem(this).drawerlist_arr_adap);
		list_drawer.setOnItemClickListener(new Menuitem(this).myListener);
		
		setting_icon.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Toggles the drawer at the end edge: opens it if closed, otherwise closes all
				// drawers.
				if (!drawer.isDrawerOpen(Gravity.END))
									drawer.openDrawer(Gravity.END);
								else
									drawer.closeDrawers();
			}
		});

		
		// Starts the category fetch; the form can't be submitted until CatCAllback has filled
		// m_data.
		setLeaveCategory();	
		
	}
	
	/**
	 * The params map is only logged; the GET request carries the token and company_id in the query
	 * string instead.
	 */
	public void setLeaveCategory() {
		
		prg.setMessage("Loading.......");
		prg.show();
		Map<String,String> params = new HashMap<String,String>();
		params.put("token", token);
		params.put("company_id", company_id);
		
		Log.e("LOG", "params sent are =="+params);
		new HttpUrlEncodedTaskGet(new CatCAllback()).execute(Urls.leaves_cat+"?token="+token+"&company_id="+company_id);
		
	}
	
	
	
	/**
	 * Checks in order that a category is chosen, then the from date, then the to date, and shows
	 * only the first failing message; the request is sent only when all three pass.
	 */
	public void SaveLeave(View v){
		
		int selected_pos = -1;
		// Uses the spinner position as an index into manager_id_al, which works because both lists
		// were filled in the same order.
		if (manager_id_al.size()>0) {
			recommended_by = manager_id_al.get(sp_rcm.getSelectedItemPosition());
		}else{
			recommended_by = PREFS.getString("company_admin_id","");
		}
		
		// An empty m_data means the category fetch didn't succeed, so the alert closes the screen.
		if (m_data.size()==0) {
			alert.show_ok_only_close_current(this, null, "Your leave cann't be saved!!!");
			return;
		}
		
		// The first checked row wins; the list's click listener keeps at most one row checked
		// anyway.
		for (int i = 0; i < m_data.size(); i++) {
			if ((Boolean)m_data.get(i).get("checked")) {
				selected_pos = i;
				break;
			}
		}
		Log.e("LOG", "selected_pos=="+selected_pos);
		Log.e("LOG", "cat_id_al=="+cat_id_al);
		
		if (selected_pos == -1) {
			alert.show_ok_only_no_task(this, null, "Please choose leave category!!!");
		}else if (edl.getText().toString().equals("")) {
			alert.show_ok_only_no_task(this, null, "Please select from date!!");
		}else if (ed2l.getText().toString().equals("")) {
			alert.show_ok_only_no_task(this, null, "Please select to date!!");
		}else{
			
			leave_from = api_date1;
			leave_to = api_date2;
			
			// Sent as the text currently in ed3l, which showDate1 fills in but which the user can
			// still edit.
			total_leaves = ed3l.getText().toString();
			
			leave_id = cat_id_al.get(selected_pos);
			
			Map<String,String> params = new HashMap<String,String>();
			params.put("user_id", user_id);
			params.put("token", token);
			params.put("leave_id", leave_id);
			params.put("leave_from", leave_from);
			params.put("leave_to", leave_to);
			params.put("total_leaves", total_leaves);
			params.put("recommended_by", recommended_by);
			
			prg.setMessage("Loading.......");
			prg.show();
			Log.e("LOG", "params sent are==="+params);
			new HttpUrlEncodedTask(new Ackcallback(), params).execute(Urls.leaves_submit);
		}
	}

	public void doBack(View v){
		finish();
	}
	
	/**
	 * For SAVE_LEAVE with RESULT_OK, decodes the returned "image" bytes and writes them as PNG to
	 * name.png in the app's files directory, replacing any earlier file. The quality argument 0 is
	 * ignored for PNG.
	 */
	protected void onActivityResult(int reqcode,int resultcode,Intent data)
	{
		switch (reqcode) {
		case SAVE_LEAVE:
			if (resultcode==Activity.RESULT_OK) {
				Bundle bundle = data.getExtras();
				try {
		      		byte[] bArray = data.getByteArrayExtra("image");
		      		Bitmap bmp = BitmapFactory.decodeByteArray(bArray,0,bArray.length);
		      		File signFile = new File(getFilesDir(), "name.png");
					FileOutputStream fos = new FileOutputStream(signFile);
					bmp.compress(Bitmap.CompressFormat.PNG, 0, fos);
					fos.close();
		      	} catch (Exception e) {
					e.printStackTrace();
				}
			
		      // A read failure in the try block above is only logged, so this status check still
		      // runs.
		      if (bundle.getString("status").equalsIgnoreCase("done")) 
		      {
		      }
			}
			break;

		default:
			break;
		}
	}
	
	public void open_cal(View v){
		
		// The Activity keeps a dialog per id after its first showDialog, so onCreateDialog runs
		// once for id 90.
		showDialog(90);
		
	}
	public void open_cal1(View v){
		
		// Blocks the end-date dialog until a start date is shown, which also guarantees fdate is
		// set before id 91 builds its picker.
		if (edl.getText().toString().equals("")) {
			alert.show_ok_only_no_task(this, null, "Please select start date!!");
		}else{
			showDialog(91);
		}
		
		
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		
		 DatePickerDialog dpd1 = null;
		// Start picker: the minimum is now minus one second so that today itself stays selectable.
		if (id == 90) {
			
			
			dpd1 = new DatePickerDialog(this,myDateListener, year, month, day);
			
	        picker1 = dpd1.getDatePicker();
	        picker1.setMinDate(System.currentTimeMillis()-1000);
	        
		}else if (id == 91) {
			
			// End picker: the minimum is the chosen start date, so the end can't precede it.
			dpd1 = new DatePickerDialog(this,myDateListener1, year, month, day);
	        picker2 = dpd1.getDatePicker();
	        picker2.setMinDate(0);
	        picker2.setMinDate(fdate.getTime());
	        
		}
		
		return dpd1;
	}
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		// onPrepareDialog runs on every show, unlike onCreateDialog, so this refreshes the end
		// picker's minimum after the start date changes.
		if (id == 91) {
			Log.e("LOG", "setting  min date =="+fdate.getTime());
			((DatePickerDialog)dialog).getDatePicker().setMinDate(fdate.getTime());
			Log.e("LOG", "picker2.getMinDAte()==="+((DatePickerDialog)dialog).getDatePicker().getMinDate());
		}
	}
	private DatePickerDialog.OnDateSetListener myDateListener = new DatePickerDialog.OnDateSetListener() {

		// DatePicker months are zero-based, hence the +1. The end date and day count are cleared
		// because they depend on the start date.
		public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
			showDate(year, monthOfYear+1, dayOfMonth);
			ed3l.setText("");
			ed2l.setText("");
		}
	};
	
	private DatePickerDialog.OnDateSetListener myDateListener1 = new DatePickerDialog.OnDateSetListener() {
		public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
			
			showDate1(year, monthOfYear+1, dayOfMonth);
		}
	};
	
	/**
	 * For example, day 5 and month 3 give the on-screen text 5/3/<year>. Parsing and reformatting
	 * turn it into the padded 05/03/<year> for fdate1 and 05-03-<year> for api_date1. On a parse
	 * error the earlier values are kept.
	 */
	private void showDate(int year, int month, int day) {
		// Date Format ie dd/MM/yyyy
		date1 = day+"/"+month+"/"+year;
		String apid1 = day+"-"+month+"-"+year;
		    DateFormat format = new SimpleDateFormat("dd/MM/yyyy");
		    DateFormat format1 = new SimpleDateFormat("dd-MM-yyyy");
		   try {
				   fdate = format.parse(date1);
				   Date api_d1 = format1.parse(apid1);
				   fdate1 = format.format(fdate);
				   api_date1 = format1.format(api_d1);
			   }
		   catch (Exception e) {
			 e.printStackTrace();
		   }
		 edl.setText(date1);
	}
	/**
	 * Works like showDate for the end date, then fills ed3l with the inclusive day count between
	 * fdate1 and fdate2.
	 */
	private void showDate1(int year, int month, int day) {
		// Date Format ie dd/MM/yyyy
		date2 = day+"/"+month+"/"+year;
		String apid2 = day+"-"+month+"-"+year;
		    DateFormat format2 = new SimpleDateFormat("dd/MM/yyyy");
		    DateFormat format3 = new SimpleDateFormat("dd-MM-yyyy");
		   try {
			   Date date = format2.parse(date2);
			   Date api_d2 = format3.parse(apid2);
			   fdate2 = format2.format(date);
			   api_date2 = format3.format(api_d2);
			   
		   }
		   catch (Exception e) {
			 e.printStackTrace();
		   }
		 ed2l.setText(date2);
		 days_diff = get_count_of_days(fdate1, fdate2);
		 ed3l.setText(days_diff);
	}
	
	/**
	 * Runs only when Menuitem reports a connection. success 1 fills the lists and adapters,
	 * success 2 sends the user to Login with preferences cleared, and any parse error shows the
	 * raw response and closes the screen.
	 */
	private class CatCAllback extends FRequestCallback {
		
		public void complete(final String data, Boolean status) {
			
			prg.dismiss();
			
			Log.e("LOG", "data===="+data);
			if (new Menuitem(LeaveForm.this).isConnectingToInternet()) {
				try {
					JSONObject jobj = new JSONObject(data);
					int success = jobj.getInt("success");
					
					if (success==1) {
						
						// The categories are appended to the lists without clearing them;
						// setLeaveCategory is called only once, from onCreate.
						JSONArray array = jobj.getJSONObject("result").getJSONArray("leaves_categories");
						
						for (int i = 0; i < array.length(); i++) {
							String cat_name = array.getJSONObject(i).getString("leave_type");
							String cat_id = array.getJSONObject(i).getString("id");
						
							cat_al.add(cat_name);
							cat_id_al.add(cat_id);
							HashMap<String,Object> map1 = new HashMap<String, Object>();
							map1.put("maintext", cat_name);
							m_data.add(map1);
						}
						
						// Each row gets an explicit false so that SaveLeave's Boolean cast finds a
						// value in every row.
						for (HashMap<String,Object> m : m_data) {
							m.put("checked", false);
						}
						
						JSONArray array1 = jobj.getJSONObject("result").getJSONArray("recommended_by");
						
						for (int j = 0; j < array1.length(); j++) {
							String manager_name = array1.getJSONObject(j).getString("name");
							String manager_id = array1.getJSONObject(j).getString("id");
							
							manager_al.add(manager_name);
							manager_id_al.add(manager_id);
						}
						
						ArrayAdapter myadap = new ArrayAdapter(LeaveForm.this, android.R.layout.simple_spinner_dropdown_item, manager_al);
						sp_rcm.setAdapter(myadap);
						
						// SimpleAdapter binds the Boolean under "checked" to the radio button's
						// checked state and the name under "maintext" to the text view.
						final SimpleAdapter adapter = new SimpleAdapter(LeaveForm.this, m_data,
					            R.layout.list_leave_cat, new String[] {"maintext","checked"}, new int[] {R.id.tv_MainText, R.id.rb_Choice});
						ll1_leave.setAdapter(adapter);
						
						ll1_leave.setOnItemClickListener(new AdapterView.OnItemClickListener() {
							public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					            RadioButton rb = (RadioButton)view.findViewById(R.id.rb_Choice);
					            // Tapping a row that is already selected does nothing. Otherwise
					            // every row is unchecked and only the tapped one is set, and
					            // notifyDataSetChanged redraws the radio buttons from m_data.
					            if(!rb.isChecked()) {
					                for (HashMap<String,Object> m : m_data) {
					                    m.put("checked", false);
					                    }
					                m_data.get(position).put("checked", true);
					                adapter.notifyDataSetChanged();
					            }
					        }
					    });
						
						
					}else if (success == 2) {
						Intent intent = new Intent(LeaveForm.this, Login.class);
						String error = jobj.getString("error");
						alert.show_ok_go_specific_with_clear_prefs(LeaveForm.this, null, "Token has expired, please login again.", intent);
					}
				}catch (Exception e) {
					
					alert.show_ok_only_close_current(LeaveForm.this, null, data);
					
				}
				
			}else{
				
				Toast.makeText(LeaveForm.this, "You are currently offline.", Toast.LENGTH_SHORT).show();
				
				
			}
			
			
			
		};
		
	};
	
	/**
	 * success 1 confirms and closes the screen, success 2 sends the user to Login with preferences
	 * cleared, and any other code shows a mandatory-fields message. A response that isn't the
	 * expected JSON shows a generic error and closes the screen.
	 */
	private class Ackcallback extends FRequestCallback {
		
		public void complete(final String data, Boolean status) {
			
			prg.dismiss();
			Log.e("LOG", "data===="+data);
			
			try {
				JSONObject jobj = new JSONObject(data);
				int success = jobj.getInt("success");
				
				if (success==1) {
					
			alert.show_ok_only_close_current(LeaveForm.this, null, "You have applied for this leave.");
					
				}else if (success == 2) {
					Intent intent1 = new Intent(LeaveForm.this, Login.class);
					alert.show_ok_go_specific_with_clear_prefs(LeaveForm.this, null, "Token has expired, please login again.", intent1);
				}else{
					
					alert.show_ok_only_no_task(LeaveForm.this, null, "All fields are mandatory");
					
				}
			}catch (Exception e) {
					alert.show_ok_only_close_current(LeaveForm.this, null, "Something went wrong, please try again.");
			}
			
		};
		
	};
	
	public void leaveStatus(View v){
		Intent intent = new Intent(LeaveForm.this, LeaveStatus.class);
		startActivity(intent);
	}
	
	Bitmap bitmap;
	File pdfFolder;
	
	public class Holder
    {
		RadioButton tv1;
    }
	
	/**
	 * The row count comes from cat_al, and the item and id are both just the position. A row
	 * layout is inflated only when no recycled view is passed in.
	 */
	public class CusAdapter4 extends BaseAdapter{
        
        LayoutInflater inflater;
        Integer selected_pos = -1;
        Context ctx;
        
        public CusAdapter4(Context ctx)
        {
            this.ctx = ctx;
        }
        
        public int getCount()
        {
            return cat_al.size();
        }
        
        public Object getItem(int position)
        {
            return position;
        }
        
        public long getItemId(int position)
        {
            return position;
        }
        public View getView(final int position, View convertView, ViewGroup parent)
        {
            
            if(convertView==null)
            {
                // holder1 is the activity's field and is replaced each time a new row is inflated.
                holder1 = new Holder();
                inflater = LayoutInflater.from(ctx);
                convertView = inflater.inflate(R.layout.list_leave_cat, null);
            }
            
            return convertView;
        }
       
    }
	
	/**
	 * Captures the window's root view through its drawing cache into the bitmap field, and writes
	 * it as a quality-100 JPEG named by timestamp in the external storage root. openScreenshot
	 * then runs. Any Throwable is only logged, which stops the chain before the PDF.
	 */
	private void takeScreenshot() {
		 Date now = new Date();
		 CharSequence stamp = android.text.format.DateFormat.format("yyyy-MM-dd_hh:mm:ss", now);
		 try {
			 String mPath = Environment.getExternalStorageDirectory().toString() + "/" + stamp + ".jpg";
			 View v1 = getWindow().getDecorView().getRootView();
			 v1.setDrawingCacheEnabled(true);
			 bitmap = Bitmap.createBitmap(v1.getDrawingCache());
			 v1.setDrawingCacheEnabled(false);
			 File imageFile = new File(mPath);
			 FileOutputStream outputStream = new FileOutputStream(imageFile);
			 int quality = 100;
			 bitmap.compress(Bitmap.CompressFormat.JPEG, quality, outputStream);
			 outputStream.flush();
			 outputStream.close();
			 openScreenshot(imageFile);
		 } catch (Throwable e) {
			 e.printStackTrace();
		 }
    }

	/**
	 * imageFile is not used; createPdf works from the bitmap field instead, and its exceptions are
	 * swallowed here.
	 */
	private void openScreenshot(File imageFile) {
		try {
			createPdf();
		}catch (Exception e) {
		}
	}

	/**
	 * When external storage is mounted, it makes the pdf_soms folder, asks the media scanner to
	 * index it, and opens output on myPdfFile3.pdf, overwriting any earlier file. It then converts
	 * the screenshot to PNG bytes, builds the PDF in addImage and starts an ACTION_SEND intent
	 * with the file attached.
	 */
	public void createPdf() throws FileNotFoundException, DocumentException {

		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			pdfFolder = new File(Environment.getExternalStorageDirectory(),
					"pdf_soms");

			if (!pdfFolder.exists()) {
				pdfFolder.mkdir();
			}

			MediaScannerConnection.scanFile(this,
					new String[] { pdfFolder.toString() }, null,
					new MediaScannerConnection.OnScanCompletedListener() {
						public void onScanCompleted(String path, Uri uri) {
							Log.i("ExternalStorage", "Scanned " + path + ":");
							Log.i("ExternalStorage", "-> uri=" + uri);
						}
					});

			File pdfFile = new File(pdfFolder, "myPdfFile3.pdf");
			Log.i("LOG", "pdfFile created == " + pdfFile);

			MediaScannerConnection.scanFile(this,
					new String[] { pdfFile.toString() }, null,
					new MediaScannerConnection.OnScanCompletedListener() {
						public void onScanCompleted(String path, Uri uri) {
							Log.i("ExternalStorage", "Scanned " + path + ":");
							Log.i("ExternalStorage", "-> uri=" + uri);
						}
					});

			output = new FileOutputStream(pdfFile);
		} else {
			Log.e("LOG", "inside else");
		}
		
		
		  ByteArrayOutputStream stream = new ByteArrayOutputStream();
		  // PNG is lossless, so the 100 has no effect; the bytes feed iText's Image in addImage.
		  bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream); // convert Bitmap
		  // to ByteArrayOutputStream
		  byte[] byteArray = stream.toByteArray();

		  addImage(byteArray);

		  Uri uri = Uri.fromFile(new File(pdfFolder,"myPdfFile3.pdf"));
		  Intent email = new Intent(Intent.ACTION_SEND);
		  email.putExtra(Intent.EXTRA_EMAIL, "receiver_email_address");
		  email.putExtra(Intent.EXTRA_SUBJECT, "subject");
		  email.putExtra(Intent.EXTRA_TEXT, "email body");
		  email.putExtra(Intent.EXTRA_STREAM, uri);
		  email.setType("application/pdf");
		  email.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); 
		  startActivity(email);
		  document.close();
	}

	/**
	 * The screenshot becomes one Image, and the logo2 drawable is written to pdf_soms/logo.png and
	 * reloaded from that path as the other. Errors from this first block are only logged before
	 * the page is built.
	 */
	private void addImage(byte[] byteArray) {

		Image image = null;
		Image logo_image = null;

		try {
			image = Image.getInstance(byteArray);

			Bitmap bmp = BitmapFactory.decodeResource(this.getResources(),
					R.drawable.logo2);
			File logo_file = new File(pdfFolder, "logo.png");

			MediaScannerConnection.scanFile(this,
					new String[] { logo_file.toString() }, null,
					new MediaScannerConnection.OnScanCompletedListener() {
						public void onScanCompleted(String path, Uri uri) {
							Log.i("ExternalStorage", "Scanned " + path + ":");
							Log.i("ExternalStorage", "-> uri=" + uri);
						}
					});
			FileOutputStream outputStream = new FileOutputStream(logo_file);
			bmp.compress(Bitmap.CompressFormat.PNG, 0, outputStream);
			outputStream.flush();
			outputStream.close();
			String logo_path = Environment.getExternalStorageDirectory()
					+ "/pdf_soms/logo.png";

			logo_image = Image.getInstance(logo_path);

		} catch (BadElementException e) {
			e.printStackTrace();
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		try {

			// The page fits both images stacked: for example, a 1080×1920 screenshot and a logo
			// 200 high give a page 1080 wide and 2120 high.
			Rectangle rec = new Rectangle(image.getWidth(), image.getHeight()
					+ logo_image.getHeight());
			document = new Document(rec);
			// iText's order is left, right, top, bottom, so only the right margin is 20.
			document.setMargins(0, 20, 0, 0);

			// Binds the document to the stream that createPdf opened; the logo is added first, so
			// it sits above the screenshot.
			PdfWriter.getInstance(document, output);
			document.open();
			document.add(logo_image);
			document.add(image);

		} catch (DocumentException e) {

			e.printStackTrace();
		}

	}

	public void emailLeave(View v) {
		takeScreenshot();
	}
	/**
	 * Both arguments must be padded dd/MM/yyyy strings, as showDate and showDate1 produce. The
	 * result is returned as text so it can go straight into ed3l.
	 */
	public String get_count_of_days(String Created_date_String, String Expire_date_String) {
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault());
       String count_of_days="";
        Date Created_convertedDate = null, Expire_convertedDate = null, todayWithZeroTime = null;
        try {
            Created_convertedDate = dateFormat.parse(Created_date_String);
            Expire_convertedDate = dateFormat.parse(Expire_date_String);

            Date today = new Date();

            todayWithZeroTime = dateFormat.parse(dateFormat.format(today));
        } catch (ParseException e) {
            e.printStackTrace();

       }
        Calendar date1 = Calendar.getInstance();
        Calendar date2 = Calendar.getInstance();
        date1.setTime(Created_convertedDate);
        date2.setTime(Expire_convertedDate);
        long diff = date2.getTimeInMillis() - date1.getTimeInMillis();
        // Counts days inclusively, so both the first and last day are included. For example, a
        // from date of 01/03 and a to date of 03/03 differ by 2 days, which gives 3. Taking the
        // absolute value makes the argument order irrelevant, and the same day twice gives 1. The
        // float is rounded before the 1 is added, so a daylight-saving hour doesn't lose a day.
        float dayCount = (float) diff / (24 * 60 * 60 * 1000);
        float absdaycount=Math.abs(dayCount);

        int total_count=Math.round(absdaycount)+1;

        count_of_days=""+total_count;
        return count_of_days;
   }
	
}
