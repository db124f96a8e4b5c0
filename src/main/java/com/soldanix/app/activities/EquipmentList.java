/*
 * Shows the equipment requests made by the signed-in user. `onCreate` calls `load_eq_data`, which
 * sets up the header and drawer and sends the token, user id and company admin id. `EsCallback`
 * flattens the reply into `al_vh`, with one `USdata` per requested item. Each item carries its
 * request's status label and reformatted date. The callback then always installs a fresh
 * `CustomAdapter` over `al_vh`, so the list is empty when the reply fails.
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

public class EquipmentList extends Activity {

    ListView lv_eqs;
    CustomAdapter myadap;
    ProgressDialog prg;

    SharedPreferences PREFS;
    TextView company_name;
    ListView list_drawer;
    DrawerLayout drawer;
    ImageView setting_icon;

    /**
     * One entry per equipment line across all requests, filled only by `EsCallback` and read by
     * `CustomAdapter`.
     */
    ArrayList<USdata> al_vh=new ArrayList<>();
    ArrayList<String>titles=new ArrayList<>();
    ArrayList<String>quants=new ArrayList<>();


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.equip_status);
        load_eq_data();




    }

    /**
     * Shows the loading dialog before anything else; `EsCallback` dismisses it when the reply
     * arrives. Preference values default to null here, unlike the empty-string defaults in
     * `Equipment`.
     */
    private void load_eq_data() {
        prg=ProgressDialog.show(new ContextThemeWrapper(EquipmentList.this, R.style.prgStyle), null, "Loading......");


        PREFS=getSharedPreferences("SOMS", Context.MODE_PRIVATE);
        lv_eqs=(ListView)findViewById(R.id.listview_EQS);
        company_name = (TextView) findViewById(R.id.company_name);
        company_name.setText(PREFS.getString("company_name", ""));

        Map<String, String> para = new HashMap<>();
        String token = PREFS.getString("token", null);

        String u_id = PREFS.getString("user_id", null);

        String ca_id = PREFS.getString("company_admin_id", null);

        /*Drawer Menu*/
        list_drawer = (ListView) findViewById(R.id.drawer_list_ir);
        drawer = (DrawerLayout) findViewById(R.id.drawer_layout_ir);
        setting_icon = (ImageView) findViewById(R.id.setting_shift);

        list_drawer.setAdapter(new Menuitem(EquipmentList.this).drawerlist_arr_adap);
        list_drawer.setOnItemClickListener(new Menuitem(EquipmentList.this).myListener);
        setting_icon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!drawer.isDrawerOpen(Gravity.END)) {
                    drawer.openDrawer(Gravity.END);
                } else {
                    drawer.closeDrawers();
                }
            }
        });

        // Form parameters: the user id goes in as "acknowledged_by" and the company admin id as
        // "issued_by".
        para.put("token", token);
        para.put("acknowledged_by", u_id);
        para.put("issued_by", ca_id);

        // `EsCallback` receives the reply.
        new HttpUrlEncodedTask(new EsCallback(), para).execute(Urls.requested_equipments);


    }

    public void doBack(View v) {
        finish();

    }
    /**
     * Views of one request row, kept as the row's tag so recycled rows skip the lookups.
     */
    public class ViewHolder {
        TextView textview_us1, textview_us2, textview_us3;
    }

    public class EsCallback extends FRequestCallback {

        @Override
        public void complete(String data, Boolean status) {
            Log.e("LOG", "res ==" + data);
            // Set for each request. A request_process other than "0" or "1" shows no label.
            String status1 = "";
            prg.dismiss();

            try {


                JSONObject jobj = new JSONObject(data);

                int istatus = jobj.getInt("success");
                if (istatus == 1) {

                    // The reply holds two arrays that are read by position. Index i of "details"
                    // supplies the items of request i in "user_equipment_details", so "details"
                    // needs an entry at every index of the first array.
                    JSONObject jobj1 = jobj.getJSONObject("equipments");
                    JSONArray jarr1 = jobj1.getJSONArray("user_equipment_details");
                    JSONArray jarr2 = jobj1.getJSONArray("details");
                    // Both arrays must be non-empty, otherwise the "no requests" alert is shown.
                    if (jarr1.length() != 0 && jarr2.length() != 0) {

                        for (int i = 0; i < jarr1.length(); i++) {
                            USdata usdata = new USdata();


                            String req_status = jarr1.getJSONObject(i).getString("request_process");
                            String created_at = jarr1.getJSONObject(i).getString("date_time");


                            if (req_status.equalsIgnoreCase("0")) {
                                status1 = "Pending";
                            } else if (req_status.equalsIgnoreCase("1")) {
                                status1 = "Approved";
                            } else {
                                status1 = "";
                            }

                        /* convert the date to dd/MM/yyyy*/
                            DateFormat format = new SimpleDateFormat("yyyy-MM-dd");
                            Log.e("LOG", "created_at===" + created_at);
                            // `DateFormat.parse` reads only the leading "yyyy-MM-dd" part, so
                            // extra text after the date is ignored. A date_time that does not
                            // start this way throws, and the catch below shows the generic error.
                            Date date1 = format.parse(created_at);
                            Log.e("LOG", "date  formated====" + date1);
                            // The same date is rewritten as day/month/year for display.
                            String fDate = new SimpleDateFormat("dd/MM/yyyy").format(date1);
                            Log.e("LOG", "fDate====" + fDate);

                            // Every item of this request becomes its own row.
                            JSONArray inarr=jarr2.getJSONObject(i).getJSONArray("decode_equipment_details");

                            for (int j=0;j<inarr.length();j++){

                                USdata usdata2 = new USdata();

                                String title = inarr.getJSONObject(j).getJSONObject("equipment_detail").getString("equipment_id");
                                String quant = inarr.getJSONObject(j).getJSONObject("equipment_detail").getString("quantity");

                                // The item's "equipment_id" and "quantity" form the title. For
                                // example, "4" and "2" give "4(2 pieces )".
                                usdata2.uniform_title = title + "(" + quant + " pieces" + " )";
                                usdata2.uniform_status = status1;
                                usdata2.uniform_datesubmitted = fDate;

                                // Every item row shares its request's status and date.
                                al_vh.add(usdata2);

                            }



                        }
                    }
                    else {
                        // Shown when either array is empty. The adapter is still set below with
                        // whatever `al_vh` holds.
                        alert.show_ok_only_no_task(EquipmentList.this, null, "No requested equipments found.");
                    }

                } else if (istatus == 2) {
                    Intent intent1 = new Intent(EquipmentList.this, Login.class);
                    alert.show_ok_go_specific_with_clear_prefs(EquipmentList.this, null, "Token has expired, please login again.", intent1);
                } else {
                    String result = jobj.getString("result");
                    alert.show_ok_only_no_task(EquipmentList.this, "", result);

                }
            } catch (Exception e) {
                e.printStackTrace();
                alert.show_ok_only_no_task(EquipmentList.this, "", "Something went wrong, Please try again later.");
            }
            // Runs after every outcome, including errors, so the list is always given an adapter.
            myadap = new CustomAdapter(EquipmentList.this);
            lv_eqs.setAdapter(myadap);
        }
    }

    /**
     * Display strings for one row: title, formatted date and status label.
     */
    public class USdata {
        String uniform_title, uniform_datesubmitted, uniform_status;
    }
    /**
     * Adapter over `al_vh` that reuses recycled rows and fills three text views per row.
     */
    private class CustomAdapter extends BaseAdapter
    {

        LayoutInflater inflater;
        public CustomAdapter(Context ctx)
        {
            inflater = LayoutInflater.from(ctx);
        }




        @Override
        public int getCount() {
            return al_vh.size();
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public Object getItem(int i) {
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {


            ViewHolder holder;
            // A new row is inflated only when there is no recycled view. Otherwise the holder
            // stored in its tag is reused.
            if (view == null) {
                view = inflater.inflate(R.layout.cus_list_uniforms, null);
                holder = new ViewHolder();

                holder.textview_us1 = (TextView) view.findViewById(R.id.tv_us1);
                holder.textview_us2 = (TextView) view.findViewById(R.id.tv_us2);
                holder.textview_us3 = (TextView) view.findViewById(R.id.tv_us3);

                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }

            holder.textview_us1.setText(al_vh.get(i).uniform_title);
            holder.textview_us2.setText(al_vh.get(i).uniform_datesubmitted);
            holder.textview_us3.setText(al_vh.get(i).uniform_status);

            return view;
        }
    }
}
