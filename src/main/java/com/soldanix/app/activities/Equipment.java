/*
 * Lets the signed-in user ask for new equipment or for a repair. The list of equipment types is
 * loaded from the server into `al_eq_names` and `al_eq_ids`, which back one editable row per type.
 * The row text is kept in the `fill_ed1`/`fill_ed2`/`fill_ed3` arrays. `submitEq` reads each row
 * back, rejects a quantity of "0", keeps only rows with a quantity, and opens `Sopsignature` for a
 * signature. `onActivityResult` saves that signature as a PNG and sends it with the selected ids,
 * quantities, descriptions, remarks and request type. `EqAddCall` then reports the server's
 * answer.
 */
package com.soldanix.app.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.soldanix.app.R;
import com.soldanix.app.alerts.alert;
import com.soldanix.app.bgtask.EncodedTaskArrayEq;
import com.soldanix.app.bgtask.HttpUrlEncodedTaskGet;
import com.soldanix.app.callback.FRequestCallback;
import com.soldanix.app.utility.Urls;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

public class Equipment extends Activity {

    /**
     * Session values read once in `init` from the "SOMS" preferences. Each defaults to an empty
     * string when absent, and all are sent with the requests below.
     */
    String token, comp_id, user_id, company_admin_id;
    ListView listeq, list_drawer;
    RadioButton rd_btn;
    TextView company_name, tv_eq2, tv_eq4;
    DrawerLayout drawer;
    RadioGroup rd_grp;
    ImageView setting_icon;
    SharedPreferences PREFS;

    /**
     * Parallel lists filled only by `EqListCallback`. Index i of `al_eq_names` and index i of
     * `al_eq_ids` describe the same equipment type and the same list row.
     */
    ArrayList<String> al_eq_names = new ArrayList<>();
    ArrayList<String> al_eq_ids = new ArrayList<>();
    /**
     * Row editors gathered by `submitEq` in row order. Quantity comes from `ed_eq3`, description
     * from `ed_eq1` and remarks from `ed_eq2`, so index i matches `al_eq_ids` index i.
     */
    ArrayList<EditText> al_eds_quant = new ArrayList<>();
    ArrayList<EditText> al_eds_remarks = new ArrayList<>();
    ArrayList<EditText> al_eds_des = new ArrayList<>();

    /**
     * Raw text of every row, including empty quantities, rebuilt on each submit before filtering.
     */
    ArrayList<String> val_qts = new ArrayList<>();
    ArrayList<String> val_des = new ArrayList<>();
    ArrayList<String> val_rem = new ArrayList<>();

    /**
     * Only the rows whose quantity is non-empty, kept in step with each other and with `sel_ids`.
     * These four lists are what `onActivityResult` passes to the upload task.
     */
    ArrayList<String> sel_qts = new ArrayList<>();
    ArrayList<String> sel_des = new ArrayList<>();
    ArrayList<String> sel_rem = new ArrayList<>();
    ArrayList<String> sel_ids = new ArrayList<>();

    /**
     * Either "new" or "repair", set in `submitEq` from the checked radio button and read again by
     * `EqAddCall` to pick the success message.
     */
    String sel_rd_text;

    ProgressDialog prg;
    /**
     * Per-row text kept across row rebuilds: description, remarks and quantity, in that order.
     * They are sized in `EqListCallback` before the adapter is set, because `getView` indexes them
     * by row.
     */
    String fill_ed1[], fill_ed2[], fill_ed3[];

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.eqp_req);


        init();
    }


    public void init() {
        // The dialog must exist before `getEqlists` runs below, since that method shows it and
        // `EqListCallback` dismisses it.
        prg = new ProgressDialog(new ContextThemeWrapper(Equipment.this, R.style.prgStyle));
        PREFS = getSharedPreferences("SOMS", MODE_PRIVATE);
        company_name = (TextView) findViewById(R.id.company_name);
        company_name.setText(PREFS.getString("company_name", ""));
        tv_eq4 = (TextView) findViewById(R.id.tv_eq4);
        tv_eq2 = (TextView) findViewById(R.id.tv_eq2);
        rd_grp = (RadioGroup) findViewById(R.id.rd_grp);


        token = PREFS.getString("token", "");
        comp_id = PREFS.getString("company_id", "");
        user_id = PREFS.getString("user_id", "");
        company_admin_id = PREFS.getString("company_admin_id", "");

        // The list is looked up before the request starts, so the asynchronous callback finds it
        // ready for its adapter.
        listeq = (ListView) findViewById(R.id.listeq);


        getEqlists();

        tv_eq2.setText(PREFS.getString("username", ""));
        Date cdate = new Date();
        // Date and time of opening the screen, shown on a 12-hour clock with an AM/PM marker. The
        // value is not refreshed later.
        String fdate = new SimpleDateFormat("dd/MM/yyyy").format(cdate);
        String ftime = new SimpleDateFormat("hh:mm a").format(cdate);

        tv_eq4.setText(fdate + " " + ftime);

        /*Drawer Menu*/
        list_drawer = (ListView) findViewById(R.id.drawer_list_ir);
        drawer = (DrawerLayout) findViewById(R.id.drawer_layout_ir);
        setting_icon = (ImageView) findViewById(R.id.setting_shift);

        // Two separate `Menuitem` instances supply the drawer's adapter and its click listener.
        list_drawer.setAdapter(new Menuitem(Equipment.this).drawerlist_arr_adap);
        list_drawer.setOnItemClickListener(new Menuitem(Equipment.this).myListener);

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

    }


    public void getEqlists() {
        prg.setMessage("Loading.......");
        prg.show();
        // Token and company id go in the query string. The response is handled by `EqListCallback`
        // on completion.
        new HttpUrlEncodedTaskGet(new EqListCallback()).execute(Urls.equipmenttypes + "?token=" + token + "&company_id=" + comp_id);
    }

    public void doBack(View v) {
        finish();
    }

    /**
     * Validates the form and, when it passes, starts the signature screen. Checks run in order: a
     * request type must be chosen, no quantity may be exactly "0", and at least one row must have
     * a quantity. Each failure shows an alert and stops.
     */
    public void submitEq(View v) {


        int sel_id = rd_grp.getCheckedRadioButtonId();


        // Every work list is cleared first, so repeated taps never append to the results of an
        // earlier attempt.
        al_eds_quant.clear();
        al_eds_des.clear();
        al_eds_remarks.clear();
        val_qts.clear();
        val_rem.clear();
        val_des.clear();
        sel_qts.clear();
        sel_des.clear();
        sel_rem.clear();
        sel_ids.clear();

        Log.e("LOG", "sel_id ==" + sel_id);
        Log.e("LOG", "listeq.getCount()===" + listeq.getCount());


        for (int i = 0; i < listeq.getCount(); i++) {

            // A fresh row is built for each position instead of reading the on-screen rows. Its
            // fields are filled from the `fill_ed` arrays, so the text read here is what the
            // watchers captured, even for rows scrolled out of view.
            View view = listeq.getAdapter().getView(i, null, null);

            EditText ed1 = (EditText) view.findViewById(R.id.ed_eq1);
            EditText ed2 = (EditText) view.findViewById(R.id.ed_eq2);
            EditText ed3 = (EditText) view.findViewById(R.id.ed_eq3);
            al_eds_quant.add(ed3);
            al_eds_des.add(ed1);
            al_eds_remarks.add(ed2);


        }

        // -1 means no button in the group is checked.
        if (sel_id != -1) {


            rd_btn = (RadioButton) findViewById(sel_id);
            // Any checked button whose label differs from this exact text counts as a repair
            // request.
            if (rd_btn.getText().toString().equals("Request For New")) {

                sel_rd_text = "new";
            } else
                sel_rd_text = "repair";


            Log.e("LOG", "al_eds_quant===" + al_eds_quant);
            Log.e("LOG", "al_eq_ids===" + al_eq_ids);

            // `al_eds_quant` has one entry per row, and rows were built from `al_eq_names`, so its
            // length equals `al_eq_ids.size()`.
            for (int i = 0; i < al_eq_ids.size(); i++) {

                // Only the exact text "0" is rejected. It shows an alert and ends the submit.
                if (al_eds_quant.get(i).getText().toString().equalsIgnoreCase("0")) {
                    alert.show_ok_only_no_task(Equipment.this, null, " Please select other than zero.");
                    return;
                } else {
                    val_qts.add(al_eds_quant.get(i).getText().toString());
                    val_rem.add(al_eds_remarks.get(i).getText().toString());
                    val_des.add(al_eds_des.get(i).getText().toString());
                }

            }

            Log.e("LOG", "val_qts===" + val_qts.toString());
            Log.e("LOG", "val_rem===" + val_rem.toString());
            Log.e("LOG", "val_des===" + val_des.toString());


            // Blank quantities are dropped while keeping the four `sel_` lists aligned. For
            // example, quantities ["", "3", ""] give `sel_qts` ["3"] and `sel_ids` holding only
            // `al_eq_ids` index 1.
            for (int j = 0; j < val_qts.size(); j++) {

                if (!val_qts.get(j).equals("")) {
                    sel_qts.add(val_qts.get(j));
                    sel_des.add(val_des.get(j));
                    sel_rem.add(val_rem.get(j));
                    sel_ids.add(al_eq_ids.get(j));
                }


            }
            Log.e("LOG", "sel_qts===" + sel_qts.toString());

            Log.e("LOG", "sel_ids===" + sel_ids.toString());


            // Reached only when every row was left blank.
            if (sel_ids.size() == 0) {
                alert.show_ok_only_no_task(Equipment.this, null, "Please select at-least one equipment with quantity!!!");
            } else {
                Intent intent = new Intent(Equipment.this,Sopsignature.class);
                startActivityForResult(intent, EQUIPMENT_SIGNATURE);
            }} else {
            alert.show_ok_only_no_task(Equipment.this, null, "Please Select Request type.");
        }


    }

    /**
     * Request code that ties the `Sopsignature` result back to `onActivityResult`.
     */
    public static final int EQUIPMENT_SIGNATURE = 6;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case EQUIPMENT_SIGNATURE:
                // A cancelled signature does nothing, and the selection stays in the `sel_` lists.
                if (resultCode == Activity.RESULT_OK) {
                    File signfile = null;
                    Bundle bundle = data.getExtras();
                    try {
                        // The signature arrives as encoded image bytes under the "image" extra. It
                        // is decoded to a bitmap, then re-encoded to a file.
                        byte[] bytes = data.getByteArrayExtra("image");
                        Bitmap bmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                        // The same file name in app-private storage is used each time, so each
                        // signature replaces the last one.
                        signfile = new File(getFilesDir(), "name.png");
                        FileOutputStream fos = new FileOutputStream(signfile);
                        // PNG is lossless, so the quality value 90 is ignored by
                        // `Bitmap.compress`.
                        bmp.compress(Bitmap.CompressFormat.PNG, 90, fos);
                        fos.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                        alert.show_ok_only_no_task(Equipment.this, null, "Something went wrong, please try again.");
                        return;
                    }
                    // Upload happens only when the signature screen reports "done"
                    // (case-insensitive) in its "status" extra.
                    if (bundle.getString("status").equalsIgnoreCase("done")) {
                        prg = ProgressDialog.show(new ContextThemeWrapper(Equipment.this, R.style.prgStyle), null, "Loading.....");
                        // Sends the saved signature with the four aligned `sel_` lists and the
                        // request type. `EqAddCall` handles the reply.
                        new EncodedTaskArrayEq(new EqAddCall(), signfile, token, user_id, company_admin_id, sel_ids, sel_qts, sel_des, sel_rem, sel_rd_text).execute(Urls.storeequipments + "?token=" + token);

                        // Only the `val_` lists are cleared here. The `sel_` lists were handed to
                        // the task above and are left untouched.
                        val_des.clear();
                        val_qts.clear();
                        val_rem.clear();
                    }


                }
                break;
        }
    }

    /**
     * Opens the screen that lists the user's earlier equipment requests.
     */
    public void checkEq(View v) {
        Intent intent = new Intent(Equipment.this, EquipmentList.class);
        startActivity(intent);
    }


    /**
     * Handles the equipment-type response. It first dismisses the loading dialog, then acts only
     * when `Menuitem` reports a connection. "success" 1 builds the list, 2 means an expired token
     * and leads to login, and 0 shows the server's "result" text. A parse or field error shows a
     * generic alert.
     */
    public class EqListCallback extends FRequestCallback {
        @Override
        public void complete(String data, Boolean status) {

            prg.dismiss();
            if (new Menuitem(Equipment.this).isConnectingToInternet()) {


                try {
                    JSONObject obj = new JSONObject(data);

                    int istatus = obj.getInt("success");

                    // New entries are appended to the name and id lists, which are filled only
                    // here, once per screen.
                    if (istatus == 1) {

                        JSONArray result = obj.getJSONArray("result");
                        for (int i = 0; i < result.length(); i++) {
                            String equipment_name = result.getJSONObject(i).getString("equipment_name");
                            String equipment_id = result.getJSONObject(i).getString("id");

                            al_eq_names.add(equipment_name);
                            al_eq_ids.add(equipment_id);


                        }


                        // All three arrays take the final row count and start with null entries.
                        // `setText(null)` on a row shows an empty field.
                        fill_ed1 = new String[al_eq_names.size()];
                        fill_ed2 = new String[al_eq_names.size()];
                        fill_ed3 = new String[al_eq_names.size()];

                        // The adapter is set only after the arrays exist, so `getView` can index
                        // them.
                        listeq.setAdapter(new CusAdapter2(Equipment.this));

                    } else if (istatus == 2) {
                        obj.getString("error");
                        Intent intent = new Intent(Equipment.this, Login.class);
                        alert.show_ok_go_specific_with_clear_prefs(Equipment.this, null, "Token has expired, please login again.", intent);
                    } else if (istatus == 0) {
                        // For status 0, "result" holds a message string shown as is.
                        String result = obj.getString("result");
                        alert.show_ok_only_no_task(Equipment.this, null, result);

                    }
                } catch (Exception e) {
                    e.printStackTrace();


                    alert.show_ok_only_no_task(Equipment.this, null, "Something went wrong, please try again.");

                }
            } else
                Toast.makeText(Equipment.this, "You are currently offline.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Views of one list row, kept as the row's tag.
     */
    public class Holder {
        TextView tv;
        EditText ed1, ed2, ed3;
    }

    /**
     * Adapter for the equipment-type list, with one row per entry in `al_eq_names`. Each row has a
     * name and three editable fields whose text is mirrored into the `fill_ed` arrays.
     */
    public class CusAdapter2 extends BaseAdapter {
        Context ctx;
        LayoutInflater inflater;
        Holder holder1;

        public CusAdapter2(Context ctx) {
            this.ctx = ctx;

            // The editor lists are emptied when the adapter is created. `submitEq` refills them on
            // demand.
            al_eds_quant.clear();
            al_eds_des.clear();
            al_eds_remarks.clear();

        }

        @Override
        public int getCount() {
            return al_eq_names.size();
        }

        @Override
        public Object getItem(int i) {
            return i;
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(final int i, View convertView, ViewGroup viewGroup) {
            // Rows are never recycled, so each row keeps only its own text watchers.
            View view = null;
            if (view == null) {
                holder1 = new Holder();
                inflater = LayoutInflater.from(ctx);

                view = inflater.inflate(R.layout.list_eqp, null);

                holder1.tv = (TextView) view.findViewById(R.id.tv_eq_li);
                holder1.ed1 = (EditText) view.findViewById(R.id.ed_eq1);
                holder1.ed2 = (EditText) view.findViewById(R.id.ed_eq2);
                holder1.ed3 = (EditText) view.findViewById(R.id.ed_eq3);

                view.setTag(holder1);



            } else {
                holder1 = (Holder) view.getTag();
            }

            // Captured by the three watchers below, so each one writes to its own row's slot.
            final int position = i;



            holder1.tv.setText(al_eq_names.get(position));

            // Every keystroke in the description field updates `fill_ed1` at this row. The text is
            // then restored from there when the row is rebuilt on scroll or on submit.
            holder1.ed1.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    fill_ed1[position] = s.toString();
                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });

            holder1.ed2.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                    fill_ed2[position] = s.toString();
                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });
            holder1.ed3.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    fill_ed3[position] = s.toString();
                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });


            // The watchers are attached before these calls, so restoring the text fires them once
            // and writes the same value back into its slot.
            holder1.ed1.setText(fill_ed1[position]);
            holder1.ed2.setText(fill_ed2[position]);
            holder1.ed3.setText(fill_ed3[position]);


            return view;
        }
    }

    /**
     * Handles the upload reply. It dismisses the loading dialog, then shows one message: a success
     * line chosen by `sel_rd_text` when "success" is 1, the server's "result" text otherwise, or a
     * generic error when parsing fails.
     */
    public class EqAddCall extends FRequestCallback {
        @Override
        public void complete(String data, Boolean status) {

            prg.dismiss();
            Log.e("LOG", "res====" + data);

            try {
                JSONObject jsonObject = new JSONObject(data);

                if (jsonObject.getInt("success") == 1) {

                    // `sel_rd_text` was set in `submitEq` before the signature screen opened, so
                    // it still holds the type that was sent.
                    if (sel_rd_text.equals("new")) {
                        alert.show_ok_only_close_current(Equipment.this, "Requested :", "New equipment requested successfully.");
                    } else {
                        alert.show_ok_only_close_current(Equipment.this, "Requested :", "Repair of equipment requested successfully.");
                    }
                } else {
                    String result = jsonObject.getString("result");
                    alert.show_ok_only_close_current(Equipment.this, null, result);
                }

            } catch (Exception e) {
                e.printStackTrace();

                alert.show_ok_only_close_current(Equipment.this, "Error :", "Something went wrong, please try again.");
            }
        }
    }
}
