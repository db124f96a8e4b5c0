/*
 * Shows a company's occurrence records fetched from the server, lets the user narrow them to a
 * date range, opens a row in AddOccurence and deletes a row after a long press. Two parallel sets
 * of lists back the screen: the al_ lists hold the full list filled by ElistCallback and drawn by
 * CusAdapter, and the fl_ lists hold a filtered result filled by SearchCallback and drawn by
 * FilterAdapter. Within each set, index i in every list describes the same record. Picking a start
 * date and then an end date runs filterDateWise. A "done" result from AddOccurence, or a
 * successful delete, clears the matching lists and requests them again.
 */
package com.soldanix.app.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.text.Html;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.soldanix.app.R;
import com.soldanix.app.alerts.alert;
import com.soldanix.app.bgtask.HttpUrlEncodedTask;
import com.soldanix.app.callback.FRequestCallback;
import com.soldanix.app.utility.Urls;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class Eoocurence extends Activity {
	ListView lv;

	private int year;
	private int month;
	private int day;
	/**
	 * Request code used when starting AddOccurence, both to add a record and to open an existing
	 * row.
	 */
	private static final int EOCCUR_ADDED = 5;
	TextView tv_start_date, tv_end_date, company_name;
	private Calendar calendar;
	ListView list_drawer;
	DrawerLayout drawer;
	ImageView setting_icon;
	SharedPreferences prefs;
	/**
	 * fDate1 and fDate2 hold the chosen range as dd-MM-yyyy strings and are kept so DelCallBack
	 * can repeat the same filter after a delete.
	 */
	String token, user_id, company_id, e_occurrence, s_no, e_head, date_time,
			fDate1, fDate2, filtered_date, filtered_occur, filtered_head,
			filtered_sno;

	/**
	 * Index-aligned lists for the full view. al_img_url keeps each row's photos array, or an empty
	 * array when there are none, so that a lookup by row position always exists.
	 */
	ArrayList<String> al_sno = new ArrayList<String>();
	ArrayList<String> al_time = new ArrayList<String>();
	ArrayList<String> al_title = new ArrayList<String>();
	ArrayList<String> al_occur = new ArrayList<String>();
	ArrayList<String> al_eoccur_ids = new ArrayList<String>();
	ArrayList<JSONArray> al_img_url = new ArrayList<JSONArray>();
	ArrayList<ArrayList<String>> attch_photo_ids = new ArrayList<ArrayList<String>>();
	ArrayList<ArrayList<String>> fl_attch_ids = new ArrayList<ArrayList<String>>();

	/**
	 * Index-aligned lists for the filtered view. They mirror the al_ lists, with fl_attch_ids
	 * holding each row's photo ids.
	 */
	ArrayList<String> fl_al_sno = new ArrayList<String>();
	ArrayList<String> fl_al_time = new ArrayList<String>();
	ArrayList<String> fl_al_title = new ArrayList<String>();
	ArrayList<String> fl_al_occur = new ArrayList<String>();
	ArrayList<String> fl_eoccur_ids = new ArrayList<String>();
	ArrayList<JSONArray> fl_img_url = new ArrayList<JSONArray>();
	ProgressDialog prg;
	/**
	 * Request body for the full list, kept as a field so onActivityResult and DelCallBack can
	 * resend it.
	 */
	Map<String, String> params;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.eoccurence2);
		// Shared progress dialog: shown before a request and dismissed as the first step of each
		// callback.
		prg = new ProgressDialog(new ContextThemeWrapper(this, R.style.prgStyle));
		// This file supplies user_id, token, company_id and company_name
		// for every request made here.
		prefs = getSharedPreferences("SOMS", MODE_PRIVATE);
		// Needs prefs to be set already, because initData reads the session values from it.
		initData();
	}

	public void initData() {
		lv = (ListView) findViewById(R.id.lv);
		tv_start_date = (TextView) findViewById(R.id.tv_start_date);
		tv_end_date = (TextView) findViewById(R.id.tv_end_date);

		company_name = (TextView) findViewById(R.id.company_name);
		calendar = Calendar.getInstance();
		year = calendar.get(Calendar.YEAR);
		month = calendar.get(Calendar.MONTH);
		day = calendar.get(Calendar.DAY_OF_MONTH);
		list_drawer = (ListView) findViewById(R.id.drawer_list_ir);
		drawer = (DrawerLayout) findViewById(R.id.drawer_layout_ir);
		setting_icon = (ImageView) findViewById(R.id.setting_shift);

		// The adapter and the click listener come from two separate Menuitem instances.
		list_drawer.setAdapter(new Menuitem(Eoocurence.this).drawerlist_arr_adap);
		list_drawer.setOnItemClickListener(new Menuitem(Eoocurence.this).myListener);
		setting_icon.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Toggles the drawer that opens from the END side.
				if (!drawer.isDrawerOpen(Gravity.END)) {
					drawer.openDrawer(Gravity.END);
				} else {
					drawer.closeDrawers();
				}
			}
		});

		params = new HashMap<String, String>();
		user_id = prefs.getString("user_id", "");
		token = prefs.getString("token", "");
		company_id = prefs.getString("company_id", "");
		company_name.setText(prefs.getString("company_name", ""));
		params.put("user_id", user_id);
		params.put("token", token);
		params.put("company_id", company_id);
		// Empty record_period, sent on first load and again after a "done" result.
		params.put("record_period", "");
		Log.e("LOG", "params on occur lsit are ==" + params.keySet());
		prg.setMessage("Loading....");
		prg.show();
		// ElistCallback fills the al_ lists from this response.
		new HttpUrlEncodedTask(new ElistCallback(), params).execute(Urls.eoccurence_list);
	}

	public void addOccurence(View v) {
		Intent intent = new Intent(Eoocurence.this, AddOccurence.class);
		startActivityForResult(intent, EOCCUR_ADDED);
	}

	public void startDate(View v) {
		// Id 999 maps to the start-date picker in onCreateDialog.
		showDialog(999);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Managed dialogs are built once per id and then reused, so both pickers open at the date
		// year, month and day held when first created: today, as set in initData.
		if (id == 999) {
			return new DatePickerDialog(this, myDateListener, year, month, day);
		} else if (id == 1000) {
			return new DatePickerDialog(this, myDateListener_end, year, month,
					day);
		}
		return null;
	}

	private DatePickerDialog.OnDateSetListener myDateListener = new DatePickerDialog.OnDateSetListener() {
		@Override
		public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
			// DatePicker months are 0-based. monthOfYear 2 becomes month 3, which the formats
			// below read as March.
			showDate(year, monthOfYear + 1, dayOfMonth);
		}
	};
	private DatePickerDialog.OnDateSetListener myDateListener_end = new DatePickerDialog.OnDateSetListener() {
		@Override
		public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
			showDate_end(year, monthOfYear + 1, dayOfMonth);
		}
	};

	private void showDate(int year, int month, int day) {
		// Built without padding. Parsing and formatting it again pads the fields, so day 5 and
		// month 3 give "5-3-" plus the year, which becomes "05-03-" plus the year.
		String date = day + "-" + month + "-" + year;
		try {
			Date d = new SimpleDateFormat("dd-MM-yyyy").parse(date);
			Log.e("LOG", " parsed date ==" + date);
			fDate1 = new SimpleDateFormat("dd-MM-yyyy").format(d);
			String ffDate1 = new SimpleDateFormat("dd/MM/yyyy").format(d);
			// The label shows the slash form, while fDate1 keeps the dash form that is sent to the
			// server.
			tv_start_date.setText(ffDate1);
			Log.e("LOG", " fDate ==" + fDate1);

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	private void showDate_end(int year, int month, int day) {
		String date = day + "-" + month + "-" + year;

		try {
			Date d = new SimpleDateFormat("dd-MM-yyyy").parse(date);
			Log.e("LOG", " parsed date ==" + date);
			fDate2 = new SimpleDateFormat("dd-MM-yyyy").format(d);
			String ffDate2 = new SimpleDateFormat("dd/MM/yyyy").format(d);
			tv_end_date.setText(ffDate2);
			Log.e("LOG", " fDate ==" + fDate2);
			// Filtering starts only here, once the end date is chosen, and uses whatever start
			// date fDate1 holds. The range order is not checked.
			filterDateWise(fDate1, fDate2);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	public void endDate(View v) {
		Log.e("LOG",
				"tv_start_date.getText==="
						+ tv_start_date.getText().toString());
		// While the start label still reads "Start Date", the text that onActivityResult restores
		// on reset, the end picker is refused and a toast is shown instead.
		if (tv_start_date.getText().toString()
				.equalsIgnoreCase("Start Date")) {
			Toast.makeText(Eoocurence.this, "Please select start date first",
					Toast.LENGTH_LONG).show();
		} else
			showDialog(1000);
	}

	/**
	 * Builds its own request from prefs instead of reusing params, adding the two dates as
	 * start_date and end_date.
	 */
	public void filterDateWise(String chosenDate1, String chosenDate2) {
		Map<String, String> paras = new HashMap<String, String>();
		paras.put("user_id", prefs.getString("user_id", ""));
		paras.put("token", prefs.getString("token", ""));
		paras.put("company_id", prefs.getString("company_id", ""));
		paras.put("start_date", chosenDate1);
		paras.put("end_date", chosenDate2);

		Log.e("LOG", "paras ===" + paras.keySet());
		prg.setMessage("Performing filter....");
		prg.show();

		// Only the four display lists are cleared here. fl_eoccur_ids, fl_img_url and fl_attch_ids
		// are cleared when the response arrives in SearchCallback.complete. A shown earlier result
		// reads these lists, so its adapter is told.
		fl_al_sno.clear();
		fl_al_time.clear();
		fl_al_occur.clear();
		fl_al_title.clear();
		// Only a FilterAdapter currently on the list reads the cleared lists, so only that adapter
		// is told. A CusAdapter on screen is left as it is.
		if (lv.getAdapter() instanceof FilterAdapter)
			((FilterAdapter) lv.getAdapter()).notifyDataSetChanged();

		new HttpUrlEncodedTask(new SearchCallback(), paras)
				.execute(Urls.search_e_occurence);
	}

	public class SearchCallback extends FRequestCallback {

		/**
		 * img_path is the prefix joined to each photo_name when a row is opened. ff_date_time
		 * keeps its last value when a date fails to parse, so that row shows the previous row's
		 * date, or " " for the first row.
		 */
		String img_path, ff_date_time = " ";

		@Override
		public void complete(String data, Boolean status) {

			// Cleared here, just before parsing, so that fl_attch_ids.get(i) below matches row i.
			fl_attch_ids.clear();
			fl_img_url.clear();
			fl_eoccur_ids.clear();
			// Dismissed before parsing, so a parse exception cannot leave the dialog on screen.
			prg.dismiss();
			Log.e("LOG", "data===" + data);
			try {
				JSONObject jsonObject = new JSONObject(data);
				int success = jsonObject.getInt("success");
				// success 1 fills the lists. 2 means the token expired and leads to Login with
				// prefs cleared. Any other value reports no records and empties the list view.
				if (success == 1) {

					img_path = jsonObject.getString("image_path");
					JSONArray jsonArray = jsonObject.getJSONArray("eoccurrence");

					for (int i = 0; i < jsonArray.length(); i++) {
						JSONObject jobj1 = jsonArray.getJSONObject(i);
						filtered_date = jobj1.getString("date_time");
						// DateFormat.parse reads from the start of the string and ignores trailing
						// text, so a server value of the form yyyy-MM-dd followed by a time still
						// parses. A date part whose day is 14 and month is 07 displays as 14/07
						// and the year.
						DateFormat format1 = new SimpleDateFormat("yyyy-MM-dd");
						DateFormat format2 = new SimpleDateFormat("dd/MM/yyyy");
						try {
							Date date1 = format1.parse(filtered_date);
							ff_date_time = format2.format(date1);
						} catch (Exception e) {
							e.printStackTrace();
						}

						filtered_occur = jobj1.getString("details_of_eoccurrence");
						String filtered_e_id = jobj1.getString("id");
						String fo_occur = stripHtml(filtered_occur);
						filtered_head = jobj1.getString("title");
						JSONArray photos = jobj1.getJSONArray("photos");
						// Each row gets its own id list before its photos are read, even when it
						// has no photos.
						fl_attch_ids.add(new ArrayList<String>());
						for (int j = 0; j < photos.length(); j++) {

							String f_id = photos.getJSONObject(j).getString(
									"id");
							fl_attch_ids.get(i).add(f_id);
						}
						// An empty array stands in for "no photos" so fl_img_url stays aligned
						// with the other lists.
						if (photos.length() > 0) {
							fl_img_url.add(photos);
						} else {
							fl_img_url.add(new JSONArray());
						}
						// Serial numbers are 1-based and follow the order of the response.
						fl_al_sno.add((i + 1) + "");
						fl_al_time.add(ff_date_time);
						fl_al_occur.add(fo_occur);
						fl_al_title.add(filtered_head);
						fl_eoccur_ids.add(filtered_e_id);
					}

					// A new adapter and new click listeners are attached on every successful
					// response.
					lv.setAdapter(new FilterAdapter(Eoocurence.this));
					lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

						@Override
						public void onItemClick(AdapterView<?> adapterView, View view,
								int pos, long id) {
							Intent intent = new Intent(Eoocurence.this,
									AddOccurence.class);

							// The same extras as the full-list path, plus type "filter", which
							// that path does not send.
							intent.putExtra("sel_date_time",
									fl_al_time.get(pos));
							intent.putExtra("sel_heading", fl_al_title.get(pos));
							intent.putExtra("sel_occur_det",
									fl_al_occur.get(pos));

							intent.putExtra("e_id", fl_eoccur_ids.get(pos));
							intent.putStringArrayListExtra("attch_photo_ids",
									fl_attch_ids.get(pos));
							Log.e("LOG", "fl_img_url==" + fl_img_url);
							Log.e("LOG", "sent e_id==" + fl_eoccur_ids.get(pos));
							intent.putExtra("type", "filter");
							if (fl_img_url.get(pos).length() > 0) {

								Log.e("LOG", "pos ==" + pos);
								Log.e("LOG", "INIDE NON ZERO");

								// Each URL is img_path plus the photo's photo_name. An entry
								// without one adds "", so the list length still equals the photo
								// count.
								ArrayList<String> newarr = new ArrayList<String>();
								for (int i = 0; i < fl_img_url.get(pos)
										.length(); i++) {
									try {

										newarr.add(img_path
												+ fl_img_url.get(pos)
														.getJSONObject(i)
														.getString(
																"photo_name"));
									} catch (Exception e) {
										newarr.add("");
									}
								}

								Log.e("LOG", "new arr =" + newarr);
								intent.putStringArrayListExtra("img_urls",
										newarr);
							} else {
								Log.e("LOG", "INIDE  ZERO");
								intent.putStringArrayListExtra("img_urls",
										new ArrayList<String>());
							}

							startActivityForResult(intent, EOCCUR_ADDED);
						}

					});
					lv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
						@Override
						public boolean onItemLongClick(AdapterView<?> adapterView, View view, int pos, long id) {
							// A long press deletes the row, and "filter" tells DelCallBack to run
							// the date search again afterwards.
							Delete(pos, fl_eoccur_ids.get(pos), "filter");
							return true;
						}
					});

				} else if (success == 2) {
					Intent intent = new Intent(Eoocurence.this, Login.class);
					alert.show_ok_go_specific_with_clear_prefs(Eoocurence.this, null,
							"Token has expired, please login again.", intent);
				} else {
					alert.show_ok_only_no_task(Eoocurence.this, null,
							"No records found.");
					lv.setAdapter(null);
				}
			} catch (Exception e1) {
				e1.printStackTrace();
				alert.show_ok_only_no_task(Eoocurence.this, "",
						"Something went wrong, please try again");
			}
		}
	}

	/**
	 * Draws rows straight from the fl_ lists. The count comes from fl_al_sno, so the four display
	 * lists must stay the same length.
	 */
	public class FilterAdapter extends BaseAdapter {

		Context ctx;
		LayoutInflater inflater;

		public FilterAdapter(Context context) {
			this.ctx = context;
		}

		@Override
		public int getCount() {
			return fl_al_sno.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns the position itself and not the row data.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Reassigned on every getView call and only meaningful during that call.
		 */
		Holder holder;

		@Override
		public View getView(int pos, View convertView, ViewGroup parent) {

			View view = convertView;

			if (view == null) {
				holder = new Holder();
				inflater = LayoutInflater.from(ctx);
				view = inflater.inflate(R.layout.listitem1, null);

				holder.tv_sno_l = (TextView) view.findViewById(R.id.tv_sno_l);
				holder.tv_time_l = (TextView) view.findViewById(R.id.tv_time_l);
				holder.tv_occur_l = (TextView) view
						.findViewById(R.id.tv_occur_l);
				holder.tv_title_l = (TextView) view
						.findViewById(R.id.tv_title_l);

				// The holder rides on the view, so a recycled row skips the findViewById lookups.
				view.setTag(holder);
			} else {
				holder = (Holder) view.getTag();
			}

			holder.tv_sno_l.setText(fl_al_sno.get(pos));
			holder.tv_time_l.setText(fl_al_time.get(pos));
			holder.tv_occur_l.setText(fl_al_occur.get(pos));
			holder.tv_title_l.setText(fl_al_title.get(pos));

			return view;
		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// EOCCUR_ADDED is used both for adding and for opening an existing row. A result
		// without a "status" extra, or with a null data intent, ends in an exception here.
		if (requestCode == EOCCUR_ADDED && resultCode == RESULT_OK) {

			Bundle bb = data.getExtras();
			// Only the al_ display lists and ids are cleared here. ElistCallback clears al_img_url
			// and attch_photo_ids itself. No progress dialog is shown for this reload.
			if (bb.getString("status").equalsIgnoreCase("done")) {
				Log.e("LOG", "inisde actiivyt result done");
				al_occur.clear();
				al_sno.clear();
				al_time.clear();
				al_title.clear();
				al_eoccur_ids.clear();
				lv.setAdapter(null);

				params.put("record_period", "");
				// Restoring the labels makes endDate refuse again until a new start date is
				// picked. fDate1 and fDate2 keep their old values.
				tv_start_date.setText("Start Date");
				tv_end_date.setText("End Date");

				Log.e("LOG", "sent params in activity result =====" + params.keySet());
				new HttpUrlEncodedTask(new ElistCallback(), params)
						.execute(Urls.eoccurence_list);

			}
		}

	}

	/**
	 * Same row drawing as FilterAdapter, but over the al_ lists.
	 */
	public class CusAdapter extends BaseAdapter {

		LayoutInflater inflater;
		Context ctx;

		public CusAdapter(Context ctx) {
			this.ctx = ctx;
		}

		@Override
		public int getCount() {
			return al_sno.size();
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		Holder holder;

		@Override
		public View getView(int pos, View convertView, ViewGroup parent) {

			View view = convertView;
			if (view == null) {
				holder = new Holder();
				inflater = LayoutInflater.from(ctx);

				view = inflater.inflate(R.layout.listitem1, null);

				holder.tv_sno_l = (TextView) view.findViewById(R.id.tv_sno_l);
				holder.tv_time_l = (TextView) view.findViewById(R.id.tv_time_l);
				holder.tv_occur_l = (TextView) view
						.findViewById(R.id.tv_occur_l);
				holder.tv_title_l = (TextView) view
						.findViewById(R.id.tv_title_l);

				view.setTag(holder);
			} else {
				holder = (Holder) view.getTag();
			}

			holder.tv_sno_l.setText(al_sno.get(pos));
			holder.tv_time_l.setText(al_time.get(pos));
			holder.tv_occur_l.setText(al_occur.get(pos));
			holder.tv_title_l.setText(al_title.get(pos));

			return view;
		}

	}

	/**
	 * Caches the four text views of one listitem1 row.
	 */
	public class Holder {
		TextView tv_sno_l, tv_time_l, tv_occur_l, tv_title_l;
	}

	/**
	 * Clears only the photo lists. Every caller clears the al_ display lists before the request,
	 * and they start empty in initData.
	 */
	private class ElistCallback extends FRequestCallback {

		@Override
		public void complete(String data, Boolean status) {

			al_img_url.clear();
			attch_photo_ids.clear();
			// f_date_time carries over to the next row when a date fails to parse, as in
			// SearchCallback.
			String img_path,f_date_time=" ";
			prg.dismiss();
			// When Menuitem.isConnectingToInternet returns false, only a toast is shown and the
			// response is not read.
			if (new Menuitem(Eoocurence.this).isConnectingToInternet()) {

				try {
					JSONObject jsonObject = new JSONObject(data);
					int success = jsonObject.getInt("success");
					if (success == 1) {
						img_path = jsonObject.getString("image_path");

						JSONArray arr = jsonObject.getJSONArray("eoccurrence");
						for (int i = 0; i < arr.length(); i++) {
							JSONObject jobj = arr.getJSONObject(i);

							date_time = jobj.getString("date_time");
							DateFormat format1 = new SimpleDateFormat("yyyy-MM-dd");
							DateFormat format2 = new SimpleDateFormat(
									"dd/MM/yyyy");
							try {
								Date date1 = format1.parse(date_time);
								 f_date_time = format2.format(date1);
							} catch (Exception e) {
								e.printStackTrace();
							}

							e_head = jobj.getString("title");

							e_occurrence = jobj
									.getString("details_of_eoccurrence");
							String conv_occur = stripHtml(e_occurrence);
							String e_occur_id = jobj.getString("id");
							// The id is added before the photos are read. An exception later in
							// the same row leaves al_eoccur_ids one entry longer than al_sno.
							al_eoccur_ids.add(e_occur_id);

							JSONArray photos = jobj.getJSONArray("photos");
							attch_photo_ids.add(new ArrayList<String>());

							for (int j = 0; j < photos.length(); j++) {

								String p_id = photos.getJSONObject(j)
										.getString("id");
								// The row's id list is reached by index i, which matches only
								// because attch_photo_ids was cleared at the start.
								attch_photo_ids.get(i).add(p_id);
							}
							if (photos.length() > 0) {
								al_img_url.add(photos);
							} else {
								al_img_url.add(new JSONArray());
							}

							al_sno.add((i + 1) + "");
							al_occur.add(conv_occur);
							al_time.add(f_date_time);
							al_title.add(e_head);
						}

						Log.e("LOG", "al_img_url ===" + al_img_url);
						lv.setAdapter(new CusAdapter(Eoocurence.this));

						lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

							@Override
							public void onItemClick(AdapterView<?> adapterView,
									View view, int pos, long id) {

								Intent intent = new Intent(Eoocurence.this,
										AddOccurence.class);
								// Unlike the filter path, no "type" extra is sent.
								intent.putExtra("sel_date_time",
										al_time.get(pos));
								intent.putExtra("sel_heading",
										al_title.get(pos));
								intent.putExtra("sel_occur_det",
										al_occur.get(pos));
								intent.putExtra("e_id", al_eoccur_ids.get(pos));
								intent.putStringArrayListExtra(
										"attch_photo_ids", attch_photo_ids.get(pos));
								Log.e("LOG",
										"esnt e_id ="
												+ al_eoccur_ids.get(pos));
								if (al_img_url.get(pos).length() > 0) {

									Log.e("LOG", "pos ==" + pos);
									Log.e("LOG", "INIDE NON ZERO");

									ArrayList<String> newarr1 = new ArrayList<String>();
									for (int i = 0; i < al_img_url.get(pos)
											.length(); i++) {
										try {

											// The URL is img_path followed by photo_name. A photo
											// without a name adds "", so the list keeps one entry
											// per photo.
											newarr1.add(img_path
													+ al_img_url.get(pos)
															.getJSONObject(i)
															.getString(
																	"photo_name"));
										} catch (Exception e) {
											newarr1.add("");
										}
									}

									Log.e("LOG", "new arr =" + newarr1);
									intent.putStringArrayListExtra("img_urls",
											newarr1);
								} else {
									Log.e("LOG", "INIDE  ZERO");
									intent.putStringArrayListExtra("img_urls",
											new ArrayList<String>());
								}
								startActivityForResult(intent, EOCCUR_ADDED);
							}

						});
						lv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
							@Override
							public boolean onItemLongClick(AdapterView<?> adapterView, View view, int pos, long id) {
								// "normal" makes DelCallBack reload the full list after the
								// delete.
								Delete(pos, al_eoccur_ids.get(pos), "normal");
								return true;
							}
						});
					}
					else if(success==2)
            		{
            			Intent intent =new Intent(Eoocurence.this,Login.class);
                        alert.show_ok_go_specific_with_clear_prefs(Eoocurence.this,null,"Token has expired, please login again.",intent);
            		}
					
					else 
					{
						// Any success value other than 1 or 2 is reported as no occurrence for
						// today, and the list view is left unchanged.
						alert.show_ok_only_no_task(Eoocurence.this,
								"",
								"No occurrence recorded for today.");
					}
				} catch (Exception e) {
					e.printStackTrace();
					alert.show_ok_only_no_task(Eoocurence.this,
							"",
							"Something went wrong, please try again");
				}

			} else {
				Toast.makeText(Eoocurence.this, "You are currently offline.",
						Toast.LENGTH_SHORT).show();
			}

		}

	}

	/**
	 * Html.fromHtml turns markup into styled text, and toString drops the styling. "<b>Fire</b>
	 * &amp; smoke" becomes "Fire & smoke".
	 */
	public String stripHtml(String html) {

		return Html.fromHtml(html).toString();
	}

	public void doBack(View v) {
		this.finish();
	}

	// Asks to confirm, then deletes the occurrence e_id; DelCallBack reloads the "normal" or "filter" list.
	public void Delete(final int pos, String e_id, final String match) {
		// Built before the confirmation, from the session fields read in initData rather than from
		// prefs.
		final Map<String, String> para = new HashMap<String, String>();
		para.put("user_id", user_id);
		para.put("token", token);
		para.put("company_id", company_id);
		para.put("eoccurrence_id", e_id);
		new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.AlertDialogTheme))
				.setTitle("Are you sure you want to delete this occurrence ?")
				.setMessage("")
				.setPositiveButton("Delete", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						prg.setMessage("Deleting........");
						prg.show();
						// Only the Delete button sends the request. Cancel just closes the dialog.
						new HttpUrlEncodedTask(new DelCallBack(pos, match), para).execute(Urls.delete_eoocur);
					}})
				.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.dismiss();
					}
				}).show();
	}

	private class DelCallBack extends FRequestCallback {

		int pos;
		String match;

		public DelCallBack(int pos, String match) {
			this.pos = pos;
			this.match = match;
		}

		@Override
		public void complete(String data, Boolean status) {
			// Any success value other than 1 leaves the lists as they were, with no message shown.
			prg.dismiss();
			try {

				JSONObject jsonObj = new JSONObject(data);
				int success = jsonObj.getInt("success");
				if (success == 1) {
					if (match.equalsIgnoreCase("normal")) {
						al_eoccur_ids.clear();
						al_sno.clear();
						al_occur.clear();
						al_time.clear();
						al_title.clear();

						// The adapter is removed before the reload so it cannot index into the
						// cleared lists while the request runs.
						lv.setAdapter(null);
						new HttpUrlEncodedTask(new ElistCallback(), params)
								.execute(Urls.eoccurence_list);

					} else if (match.equalsIgnoreCase("filter")) {
						// fl_img_url and fl_attch_ids are left for SearchCallback to clear when
						// its response arrives.
						fl_eoccur_ids.clear();
						fl_al_sno.clear();
						fl_al_occur.clear();
						fl_al_time.clear();
						fl_al_title.clear();

						lv.setAdapter(null);
						// Repeats the last filter with the stored fDate1 and fDate2.
						// SearchCallback dismisses the progress dialog, although none is shown for
						// this request.
						Map<String, String> para = new HashMap<String, String>();
						para.put("user_id", prefs.getString("user_id", ""));
						para.put("token", prefs.getString("token", ""));
						para.put("company_id",
								prefs.getString("company_id", ""));
						para.put("start_date", fDate1);
						para.put("end_date", fDate2);
						new HttpUrlEncodedTask(new SearchCallback(), para)
								.execute(Urls.search_e_occurence);
					}

				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}

}
