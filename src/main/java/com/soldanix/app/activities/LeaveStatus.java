/*
 * Shows the signed-in user's leave requests in a list and opens a detail screen for the row that
 * is tapped. onCreate reads the session values that Login stores in the "SOMS" preferences, wires
 * the side drawer, then posts token, company and user ids to the leave-list endpoint.
 * LeaveCallback turns the JSON "result" array into ten parallel lists, one entry per leave at the
 * same index. CusAdap5 displays three of those lists, and the item click listener passes all ten
 * values for the tapped position to LeaveApproved.
 */
package com.soldanix.app.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.soldanix.app.R;
import com.soldanix.app.alerts.alert;
import com.soldanix.app.bgtask.HttpUrlEncodedTask;
import com.soldanix.app.callback.FRequestCallback;
import com.soldanix.app.utility.Urls;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class LeaveStatus extends Activity {
    TextView company_name;
    ListView listview_LS;
    SharedPreferences PREFS;
    ProgressDialog prg;
    /**
     * These ten lists are parallel: row i of every list describes the same leave, so the adapter
     * and the click listener can index all of them by one list position. The callback appends to
     * each of them in the same order.
     */
    ArrayList<String> leave_cat_al = new ArrayList<>();
    ArrayList<String> leave_date_al = new ArrayList<>();
    ArrayList<String> leave_status_al = new ArrayList<>();
    ArrayList<String> leave_from_al = new ArrayList<>();
    ArrayList<String> leave_to_al = new ArrayList<>();
    ArrayList<String> rec_by_al = new ArrayList<>();
    ArrayList<String> updated_date_al = new ArrayList<>();
    ArrayList<String> updated_by_al = new ArrayList<>();
    ArrayList<String> approved_by_al = new ArrayList<>();
    ArrayList<String> total_al = new ArrayList<>();

    /**
     * Session values read from preferences in initData; an absent key gives an empty string, which
     * is still sent in the request.
     */
    String token , user_id , company_id;
    DrawerLayout drawer;
    ListView list_drawer;
    ImageView setting_icon;

    @Override
    public void onCreate(Bundle savedInstances)
    {
        super.onCreate(savedInstances);
        setContentView(R.layout.leave_status);
        PREFS = getSharedPreferences("SOMS",MODE_PRIVATE);
        // Shown just before the request in initData and dismissed as the first step of
        // LeaveCallback.complete, so it closes on every response path.
        prg = new ProgressDialog(new ContextThemeWrapper(this, R.style.prgStyle));
        initData();
    }



    public void initData()
    {

         company_name = (TextView)findViewById(R.id.company_name);
         listview_LS = (ListView)findViewById(R.id.listview_LS);
        company_name.setText(PREFS.getString("company_name",""));

        token= PREFS.getString("token","");
        user_id = PREFS.getString("user_id","");
        company_id = PREFS.getString("company_id","");


        list_drawer = (ListView) findViewById(R.id.drawer_list_mom);
        drawer = (DrawerLayout) findViewById(R.id.drawer_layout_mom);
        setting_icon = (ImageView)findViewById(R.id.setting_mom);


        // Both the drawer's adapter and its item listener come from Menuitem objects built on this
        // activity.
        list_drawer.setAdapter(new Menuitem(LeaveStatus.this).drawerlist_arr_adap);

        list_drawer.setOnItemClickListener( new Menuitem(LeaveStatus.this).myListener);

        setting_icon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The settings icon toggles the drawer on the END side: it opens when closed, and
                // otherwise every open drawer closes.
                if (!drawer.isDrawerOpen(Gravity.END)) {
                    drawer.openDrawer(Gravity.END);
                } else {
                    drawer.closeDrawers();
                }

            }
        });

        prg.setMessage("Loading.......");
        prg.show();
        Map<String,String> params = new HashMap<>();
        params.put("token",token);
        params.put("company_id",company_id);
        params.put("user_id",user_id);

        // Only the key names are logged, so the token value stays out of the log.
        Log.e("LOG","params sent are =="+params.keySet());
        // The request runs in the background; LeaveCallback.complete receives the response body,
        // and the list is filled only there.
        new HttpUrlEncodedTask(new LeaveCallback(),params).execute(Urls.get_leaves_list);
    }


    /**
     * Row adapter over the parallel lists; getCount follows leave_cat_al, so every other list must
     * hold at least as many entries.
     */
    public class CusAdap5 extends BaseAdapter
    {
        Context ctx;
        LayoutInflater inflater;
        Holder holder1;
        public CusAdap5(Context ctx)
        {
            this.ctx = ctx;
        }
        @Override
        public int getCount() {
            return leave_cat_al.size();
        }

        @Override
        public Object getItem(int position) {
            // Returns the position itself rather than a row object; callers read row data from the
            // lists instead.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            View view = null;

            // view starts as null, so this branch runs on every call and a new row is inflated
            // each time; convertView is not read.
            if(view ==null)
            {
                holder1 = new Holder();
                inflater = LayoutInflater.from(ctx);
                view = inflater.inflate(R.layout.cus_list_uniforms, null);
                holder1.tv1 = (TextView)view.findViewById(R.id.tv_us1);
                holder1.tv2 = (TextView)view.findViewById(R.id.tv_us2);
                holder1.tv3 = (TextView)view.findViewById(R.id.tv_us3);

                // A row shows the leave_id value, the formatted application date and the status,
                // in that order.
                holder1.tv1.setText(leave_cat_al.get(position));
                holder1.tv2.setText(leave_date_al.get(position));
                holder1.tv3.setText(leave_status_al.get(position));

                view.setTag(holder1);

            }

            return view;
        }
    }


    public class Holder
    {
        TextView tv1, tv2 ,tv3;

    }


    /**
     * Parses the leave-list response; success 1 fills the list, 2 means the session token has
     * expired, and 0 means nothing was found.
     */
    private class LeaveCallback extends FRequestCallback
    {

        @Override
        public void complete(String data, Boolean status) {
            // Dismissed before parsing so the dialog also closes when the JSON is bad and the
            // catch shows its alert.
            prg.dismiss();
            Log.e("LOG","data===="+data);
            try
            {
                JSONObject jobj = new JSONObject(data);
                int success = jobj.getInt("success");
                if(success==1)
                {
                    JSONArray jarr = jobj.getJSONArray("result");

                    // An empty array shows the alert, skips the loop, and still installs an
                    // adapter with zero rows.
                    if(jarr.length() == 0)
                    {
                        alert.show_ok_only_no_task(LeaveStatus.this,null,"No requested leaves found.");
                    }
                    for(int i = 0; i<jarr.length();i++)
                    {
                        // getString throws when a key is missing; the outer catch then ends the
                        // whole loop, and no adapter is set for the rows read so far.
                        String leave_app = jarr.getJSONObject(i).getString("created_at");
                        String leave_cat = jarr.getJSONObject(i).getString("leave_id");
                        String leave_status = jarr.getJSONObject(i).getString("leave_status");
                        String updated_at = jarr.getJSONObject(i).getString("updated_at");
                        String leave_approved_by = jarr.getJSONObject(i).getString("leave_approved_by");
                        String leave_from = jarr.getJSONObject(i).getString("leave_from");
                        String leave_to = jarr.getJSONObject(i).getString("leave_to");
                        String total_leaves = jarr.getJSONObject(i).getString("total_leaves");
                        String updated_by = jarr.getJSONObject(i).getString("updated_by");
                        String recommended_by = jarr.getJSONObject(i).getString("recommended_by");
                        String  f_leave_from="",f_leave_to="";

                        final DateFormat format = new SimpleDateFormat("yyyy-MM-dd");
                        DateFormat format1 = new SimpleDateFormat("dd-MM-yyyy");
                        // Strict parsing throws on values a lenient parser would roll over, such
                        // as day 32 or month 13, so the raw text is kept instead.
                        format1.setLenient(false);


                        // created_at is read with yyyy-MM-dd and re-shown as dd/MM/yyyy.
                        // DateFormat.parse stops once the pattern is matched, so a trailing time
                        // part is ignored. A value that fails here has no fallback and aborts the
                        // loop.
                        Date date1 = format.parse(leave_app);


                        String fDate = new SimpleDateFormat("dd/MM/yyyy").format(date1);

                        // leave dates may come in another format; fall back to the raw values
                        try {
                            Date d1 = format1.parse(leave_from);
                            Date d2 = format1.parse(leave_to);

                            f_leave_from = new SimpleDateFormat("dd/MM/yyyy").format(d1);
                            f_leave_to = new SimpleDateFormat("dd/MM/yyyy").format(d2);
                            Log.e("LOG", "f_leave_from ======" + f_leave_from + ",,," + f_leave_to);

                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                            f_leave_from = leave_from;
                            f_leave_to  = leave_to;
                        }

                        // updated_at gets the same yyyy-MM-dd to dd/MM/yyyy conversion as
                        // created_at and has no fallback.
                        Date date2 = format.parse(updated_at);
                        String  fDate2 = new SimpleDateFormat("dd/MM/yyyy").format(date2);

                        // Appends one value per list for this row, which keeps the parallel lists
                        // the same length and in the same order.
                        leave_cat_al.add(leave_cat);
                        leave_date_al.add(fDate);
                        leave_status_al.add(leave_status);
                        leave_from_al.add(f_leave_from);
                        leave_to_al.add(f_leave_to);
                        approved_by_al.add(leave_approved_by);
                        total_al.add(total_leaves);
                        rec_by_al.add(recommended_by);
                        updated_by_al.add(updated_by);
                        updated_date_al.add(fDate2);


                    }
                    // The adapter is set only after the whole array is read, so a partly parsed
                    // response shows no rows.
                    listview_LS.setAdapter(new CusAdap5(LeaveStatus.this));

                    // position indexes the parallel lists directly, so each extra sent to
                    // LeaveApproved belongs to the tapped row.
                    listview_LS.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                            Intent intent = new Intent(LeaveStatus.this,LeaveApproved.class);
                            intent.putExtra("c_date",leave_date_al.get(position));
                            intent.putExtra("leave_cat",leave_cat_al.get(position));
                            intent.putExtra("to_date",leave_to_al.get(position));
                            intent.putExtra("from_date",leave_from_al.get(position));
                            intent.putExtra("no_of_days",total_al.get(position));
                            intent.putExtra("rec_by",rec_by_al.get(position));
                            intent.putExtra("leave_status",leave_status_al.get(position));
                            intent.putExtra("approved_by",approved_by_al.get(position));
                            intent.putExtra("updated_by",updated_by_al.get(position));
                            intent.putExtra("update_date",updated_date_al.get(position));
                            startActivity(intent);

                        }
                    });

                }
                else if(success == 2)
                {
                    // The Login intent and the expiry message go to the alert helper; the value
                    // read from "error" is not used.
                    Intent intent = new Intent(LeaveStatus.this, Login.class);
                    jobj.getString("error");
                    alert.show_ok_go_specific_with_clear_prefs(LeaveStatus.this, null, "Token has expired, please login again.", intent);
                }
                else if(success ==0)
                {
                    alert.show_ok_only_no_task(LeaveStatus.this,null,"No requested leaves found.");
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
                alert.show_ok_only_no_task(LeaveStatus.this,null,"Something went wrong, Please try again.");
            }
        }
    }


    /**
     * Closes the screen; the View parameter matches the signature a layout onClick handler needs.
     */
    public void doBack(View v)
    {
        finish();
    }
}
