/*
 * Loads uniform types and their sizes from the server, lets the user pick several types, and
 * builds one list row per picked type with a size spinner and a quantity field. URcallback fills
 * the per-type lists; selectedIndices and selectedStrings then build the per-row state that the
 * adapter and the submit steps read by row index. submitUrequest checks the quantities and opens
 * the signature screen. onActivityResult saves the returned signature, gathers one size id per row
 * and posts everything through EncodedTaskArray. The steps must run in that order, because each
 * one reads lists the step before it filled.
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
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.guna.libmultispinner.MultiSelectionSpinner;
import com.soldanix.app.R;
import com.soldanix.app.alerts.alert;
import com.soldanix.app.bgtask.EncodedTaskArray;
import com.soldanix.app.bgtask.HttpUrlEncodedTaskGet;
import com.soldanix.app.callback.FRequestCallback;
import com.soldanix.app.utility.Urls;

import java.io.File;
import java.io.FileOutputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.apache.http.NameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Acts as the multi-selection spinner's listener, so every change to the picked types rebuilds the
 * row list and the row-indexed lists below.
 */
public class UniformRequest extends Activity implements MultiSelectionSpinner.OnMultipleItemsSelectedListener {

    Spinner spinner_u_size;
    EditText edur1;
    /**
     * Request code for the signature screen, matched again in onActivityResult.
     */
    public static final int UNIFORM_SIGNATURE=5;
    SharedPreferences PREFS;
    TextView company_name, val_name_u, val_nric, val_manager, val_site;
    Button submit_ur;
    String token, comp_id, company_admin_id;
    String user_id;
    ProgressDialog prg;
    Spinner spinner1ur;
    /**
     * uniform_types, uniform_ids, sizes_al_al and sizes_id_al_al are parallel: index k in each
     * belongs to the k-th element of the server's result array.
     */
    ArrayList<String> uniform_types = new ArrayList<>();
    ArrayList<String> uniform_ids = new ArrayList<>();

    List<NameValuePair> nameValuePairs = new ArrayList<>();
    ArrayList<String> al_u_sizes_names = new ArrayList<>();
    ArrayList<String> al_u_size_id = new ArrayList<>();
    ArrayList<EditText> al_eds = new ArrayList<>();
    /**
     * Quantities in row order, filled by submitUrequest and sent alongside sel_ids and
     * sel_size_ids.
     */
    ArrayList<String> val_qts = new ArrayList<>();
    ArrayList<String> sel_types_al = new ArrayList<>();
    ArrayList<String> sel_size_al = new ArrayList<>();
    /**
     * For each row, the index into uniform_types of the type shown there; getView uses it to
     * choose that row's size list.
     */
    List<Integer> sel_indices = new ArrayList<>();
    /**
     * Each entry is the list of size names for one uniform type, in server order.
     */
    ArrayList<ArrayList> sizes_al_al = new ArrayList<>();
    /**
     * Size ids matching sizes_al_al entry for entry and position for position.
     */
    ArrayList<ArrayList> sizes_id_al_al = new ArrayList<>();
    /**
     * Size id lists of the picked types only, in row order, so row i's spinner position indexes
     * entry i.
     */
    ArrayList<ArrayList> sel_sizes_id_al_al = new ArrayList<>();
    /**
     * Type ids of the picked types, in row order.
     */
    ArrayList<String> sel_ids = new ArrayList<>();
    ArrayList<String> sel_size_ids = new ArrayList<>();// list of selected size ids
    /**
     * One size spinner per row, null until getView builds that row.
     */
    ArrayList<Spinner> spinners_al = new ArrayList<>();
    String remark = " ";
    /**
     * Labels of the picked types; CusAdapter1's constructor replaces it, and submitUrequest treats
     * an empty list as nothing chosen.
     */
    List al_items_new =  new ArrayList();
    ListView uni_sp_list;
    EditText val_remark;
    LinearLayout ll_list_head;
    ImageView setting_ur;

    DrawerLayout drawer_layout_ur;
    ListView drawer_list_ur;

    /**
     * Current quantity text per row, written by each row's TextWatcher and reset to blanks on
     * every new selection.
     */
    String[] ed_values;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.uniformrequest);
        init();

    }

    /**
     * Binds the views, fills the header from the "SOMS" preferences, and keeps the token and ids
     * needed by both server calls; a missing key yields "". It ends by starting the type download.
     */
    public void init() {

        spinner1ur = (Spinner) findViewById(R.id.spinner1ur);
        submit_ur = (Button) findViewById(R.id.submit_ur);
        val_name_u = (TextView) findViewById(R.id.val_name_u);
        val_nric = (TextView) findViewById(R.id.val_nric);
        val_manager = (TextView) findViewById(R.id.val_manager);
        val_site = (TextView) findViewById(R.id.val_site);
        ll_list_head = (LinearLayout) findViewById(R.id.ll_list_head);
        uni_sp_list = (ListView) findViewById(R.id.uni_sp_list);

        // These values are saved by other screens and only read here.
        PREFS = getSharedPreferences("SOMS", MODE_PRIVATE);
        company_name = (TextView) findViewById(R.id.company_name);
        val_remark = (EditText) findViewById(R.id.val_remark);

        company_name.setText(PREFS.getString("company_name", ""));
        val_name_u.setText(PREFS.getString("username", ""));
        val_nric.setText(PREFS.getString("nric", ""));
        val_manager.setText(PREFS.getString("manager_name", ""));
        val_site.setText(PREFS.getString("site", ""));
        token = PREFS.getString("token", "");
        comp_id = PREFS.getString("company_id", "");
        user_id = PREFS.getString("user_id", "");
        company_admin_id = PREFS.getString("company_admin_id", "");

        drawer_layout_ur = (DrawerLayout) findViewById(R.id.drawer_layout_ur);
        drawer_list_ur = (ListView) findViewById(R.id.drawer_list_ur);

        // Two separate Menuitem instances supply the drawer's adapter and its click listener.
        drawer_list_ur.setAdapter(new Menuitem(this).drawerlist_arr_adap);
        drawer_list_ur.setOnItemClickListener(new Menuitem(this).myListener);

        setting_ur = (ImageView) findViewById(R.id.setting_ur);

        addDropdowns();


        setting_ur.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles the drawer that opens from the end edge.
                if (!drawer_layout_ur.isDrawerOpen(Gravity.END)) {
                    drawer_layout_ur.openDrawer(Gravity.END);
                } else
                    drawer_layout_ur.closeDrawers();
            }
        });

    }

    /**
     * The dialog stored in prg is dismissed by URcallback; the token and company id travel as
     * query parameters of a GET request.
     */
    private void addDropdowns() {
        // here we add dropdowns
        prg = ProgressDialog.show(new ContextThemeWrapper(this,
                R.style.prgStyle), null, "Loading...");
        new HttpUrlEncodedTaskGet(new URcallback())
                .execute(Urls.uniform_type_sizes + "?token="
                        + token + "&company_id=" + comp_id);

    }

    /**
     * Runs in three stages: a selection must exist, every row must have a quantity, and no
     * quantity may be "0"; only then does the signature screen open.
     */
    public void submitUrequest(View v) {

        Log.e("LOG", "al_items_new===" + al_items_new.toString());

        if (al_items_new.size() == 0) {
            alert.show_ok_only_no_task(this, null, "Please select uniform size and quantity!!!");
        } else {
            // check if quantity entered or not
            al_eds.clear();
            val_qts.clear();
            sel_size_ids.clear();

            // Because CusAdapter1 caches its rows, getView here hands back the row already built
            // for position i rather than a new one.
            for (int i = 0; i < uni_sp_list.getChildCount(); i++) {

                // The adapter hands back the row it built for position i.
                EditText editText = (EditText) uni_sp_list.getAdapter().getView(i, null, null).findViewById(R.id.edur1);
                al_eds.add(editText);

            }//for
            Log.e("LOG", "ed_values======" + ed_values.length);


            // checkIfEmpty returns true only when no entry is blank, so for ed_values {"2", ""} it
            // returns false and the fill-in message is shown.
            boolean empty = checkIfEmpty(ed_values);
            if (empty) {
                // all have some value, get all quantities
                    for (int i = 0; i < al_items_new.size(); i++) {
                        // A "0" shows the message and stops the loop, so val_qts ends up shorter
                        // than the row count; for {"3","0"} val_qts is ["3"], 1 is not 2, and the
                        // signature screen stays closed.
                        if (ed_values[i].equalsIgnoreCase("0")) {
                            alert.show_ok_only_no_task(this, null, " Please select other than zero.");
                            break;
                        } else {
                            val_qts.add(ed_values[i].toString());
                        }
                    }//for

                    Log.e("LOG", "val_qts===" + val_qts.toString());

                    // Equal sizes mean every row passed the zero check.
                    if (val_qts.size() == al_items_new.size()) {
                        Intent intent = new Intent(UniformRequest.this, Sopsignature.class);
                        startActivityForResult(intent, UNIFORM_SIGNATURE);
                    }// if all n counts are same in size

            } else {
                alert.show_ok_only_no_task(this, null, "Please fill in the quantities.");
            }

        }// else


    }

    /**
     * Returns false at the first "" entry and true otherwise, including for an empty array.
     */
    public boolean checkIfEmpty(String array[]) {
        for (String value : array) {
            if (value.equals(""))
                return false;
        }
        return true;
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the signature request code is handled; results for any other code are ignored.
        switch (requestCode) {
            case UNIFORM_SIGNATURE:
                // get signature
                if (resultCode == RESULT_OK) {
                    File signfile = null;
                    Bundle bundle = data.getExtras();
                    Log.e("LOG", "bundle ===" + bundle);

                    try {
                        // The signature arrives as the "image" byte array; any failure while
                        // decoding or writing it shows a message and returns before anything is
                        // sent.
                        byte[] bArray = data.getByteArrayExtra("image");
                        Log.e("LOG", "bArray ===" + bArray);
                        Bitmap bmp = BitmapFactory.decodeByteArray(bArray, 0, bArray.length);
                        // The signature is written to the same file in the app's files folder each time,
                        // overwriting the previous one. For PNG, the quality value 90 has no
                        // effect.
                        signfile = new File(getFilesDir(), "name.png");
                        FileOutputStream fos = new FileOutputStream(signfile);
                        bmp.compress(Bitmap.CompressFormat.PNG, 90, fos);
                        fos.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                        alert.show_ok_only_no_task(this, null, "Something went wrong, please try again.");
                        return;
                    }
                    // The request is sent only when the signature screen reports the status
                    // "done".
                    if (bundle.getString("status").equalsIgnoreCase("done")) {
                        Log.e("LOG", "spinners_al====" + spinners_al.toString());

                        Date date = new Date();
                        // Two-digit day, two-digit month and four-digit year, separated by
                        // slashes.
                        DateFormat df = new SimpleDateFormat("dd/MM/yyyy");
                        String submitted_date = df.format(date);

                        Log.e("LOG", "sel_sizes_id_al_al===" + sel_sizes_id_al_al);


                        // sel_size_ids was cleared in submitUrequest. Each row's spinner was given
                        // the size names of the same type whose ids sit in sel_sizes_id_al_al at
                        // that row, so the positions line up: for sizes [S, M, L] with ids [11,
                        // 12, 13], picking M (position 1) adds "12".
                        for (int i = 0; i < al_items_new.size(); i++) {
                            int pos = spinners_al.get(i).getSelectedItemPosition();
                            sel_size_ids.add(sel_sizes_id_al_al.get(i).get(pos).toString());

                        }//for


                        Log.e("LOG", "sel_size_ids====" + sel_size_ids);
                        Log.e("LOG", "sel_ids====" + sel_ids);


                        // Stored in prg so that uAddcallback can dismiss it.
                        prg = ProgressDialog.show(new ContextThemeWrapper(
                                UniformRequest.this,
                                R.style.prgStyle), null, "Loading...");

                        remark =  val_remark.getText().toString();
                        Log.e("LOG", "remark===" + remark);


                        // sel_ids, sel_size_ids and val_qts are sent in row order, so index i of
                        // each list describes the same row.
                        new EncodedTaskArray(new uAddcallback(), signfile, token, user_id,
                                company_admin_id, sel_ids, sel_size_ids, val_qts,
                                submitted_date, remark)
                                .execute(Urls.storeuniformtypes + "?token=" + token);

                    }// if done

                }//ok
                break;
        }// case
    }// onActRes


    /**
     * Opens Uniformstatus without waiting for a result.
     */
    public void checkStatusOfUniforms(View v) {
        Intent intent = new Intent(UniformRequest.this, Uniformstatus.class);
        startActivity(intent);
    }


    /**
     * Handles the type list reply. success 1 fills the parallel lists and the spinner, 2 sends a
     * Login intent through the clear-prefs alert, and any other value shows the server's "result"
     * text.
     */
    public class URcallback extends FRequestCallback {

        @Override
        public void complete(String data, Boolean status) {
            prg.dismiss();
            // The dialog is dismissed first; if the device is offline the reply is not parsed and
            // only a toast appears.
            if (new Menuitem(UniformRequest.this).isConnectingToInternet()) {
                try {
                    JSONObject response = new JSONObject(data);
                    int istatus = response.getInt("success");

                    if (istatus == 1) {
                        JSONArray jsonArray = response.getJSONArray("result");

                        for (int i = 0; i < jsonArray.length(); i++) {
                            // Each result element pairs a "uniform_typs" object with a
                            // "uniform_sizes" array. Its size names and ids go into two new lists
                            // that are added at the same index as the type.
                            JSONObject uniform_typs = jsonArray.getJSONObject(i).getJSONObject("uniform_typs");
                            JSONArray uniform_sizes = jsonArray.getJSONObject(i).getJSONArray("uniform_sizes");


                            String u_type = uniform_typs.getString("uniform_type");
                            String u_type_id = uniform_typs.getString("uniform_type_id");
                            ArrayList<String> temp_al = new ArrayList<>();
                            ArrayList<String> temp_al_ids = new ArrayList<>();
                            for (int j = 0; j < uniform_sizes.length(); j++) {
                                UniformRequest.Uniform_size u_s = new UniformRequest.Uniform_size();
                                u_s.id = uniform_sizes.getJSONObject(j).getString("uniform_size_id");
                                u_s.name = uniform_sizes.getJSONObject(j).getString("uniform_size");

                                temp_al.add(u_s.name);
                                temp_al_ids.add(u_s.id);
                            }//for
                            //inserting arrays for each type to get filtered list of spinners
                            sizes_al_al.add(temp_al);
                            sizes_id_al_al.add(temp_al_ids);

                            uniform_ids.add(u_type_id);
                            uniform_types.add(u_type);


                        }//for


                        Log.e("LOG", "uniform_ids====" + uniform_ids.toString());
                        Log.e("LOG", "uniform_types====" + uniform_types.toString());
                        Log.e("LOG", "sizes_al_al===" + sizes_al_al.toString());
                        Log.e("LOG", "sizes_id_al_al===" + sizes_id_al_al.toString());

                        // The same view as spinner1ur, cast to the library's multi-selection
                        // spinner; the first type is preselected before this activity becomes its
                        // listener.
                        MultiSelectionSpinner s = (MultiSelectionSpinner) findViewById(R.id.spinner1ur);
                        s.setItems(uniform_types);
                        s.setSelection(new int[]{0});
                        s.setListener(UniformRequest.this);

                    } else {
                        if (istatus == 2) {
                            String error = response.getString("error");

                            Intent intent = new Intent(UniformRequest.this, Login.class);

                            alert.show_ok_go_specific_with_clear_prefs(UniformRequest.this,
                                    null,
                                    "Token has expired, please login again.", intent);
                        } else {
                            Log.e("LOG", "inside success 0");
                            String result = response.getString("result");
                            alert.show_ok_only_close_current(UniformRequest.this,
                                    null,result);
                        }
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    // On a parse failure the raw reply text is shown to the user.
                    uniform_types.add("");
                    alert.show_ok_only_no_task(UniformRequest.this, "Error:",
                            data);
                }
            } else {
                Toast.makeText(UniformRequest.this,
                        "You are currently offline.", Toast.LENGTH_SHORT)
                        .show();
            }


        }

    }// class URcallback

    /**
     * One size id and name, used only while parsing the reply.
     */
    public class Uniform_size {
        String id;
        String name;
    }// class

    /**
     * Views of one list row, kept as that row's tag.
     */
    public class Holder1 {
        TextView tv_li;
        Spinner spinner_u_size_li;
        EditText editText;
    }//class

    /**
     * Handles the submit reply. success 1 shows the server's "result" text, 2 sends a Login intent
     * through the clear-prefs alert, and any other value, or a reply that cannot be parsed, shows
     * an error message.
     */
    public class uAddcallback extends FRequestCallback {
        @Override
        public void complete(String data, Boolean status) {
            prg.dismiss();

            try {
                JSONObject resp = new JSONObject(data);
                int istatus = resp.getInt("success");
                if (istatus == 1) {
                    String result = resp.getString("result");
                    alert.show_ok_only_close_current(UniformRequest.this,
                            "Requested :", "" + result);

                } else {
                    if (istatus == 2) {
                        Intent intent = new Intent(UniformRequest.this, Login.class);

                        alert.show_ok_go_specific_with_clear_prefs(UniformRequest.this,
                                null,
                                "Token has expired, please login again.",intent);
                    } else {
                        Log.e("LOG", "else of submit" + data);
                        alert.show_ok_only_no_task(UniformRequest.this, null,
                                "Something went wrong, please try again.");

                    }}

            } catch (Exception e) {
                e.printStackTrace();
                alert.show_ok_only_close_current(UniformRequest.this,
                        "Error :", "Something went wrong, please try again.");

            }

        }// complete
    }


    /**
     * Lets a layout button finish this screen.
     */
    public void doBack(View v){finish();}


    /**
     * Shows one row per picked type: its label, a spinner of that type's sizes and a quantity
     * field.
     */
    public class CusAdapter1 extends BaseAdapter {

        Context ctx;
        Holder1 holder1;
        ArrayAdapter<String> myadap1;
        LayoutInflater inflater;
        // The row built for each position. It is handed back for that position on every call,
        // so a row keeps its own label, sizes, size picked and quantity however the list scrolls.
        View[] rows;

        /**
         * Sets the activity-wide al_items_new to the given list; the row cache is sized once, to
         * the item count at construction.
         */
        public CusAdapter1(Context context, List al_items) {
            ctx = context;
            rows = new View[al_items.size()];
            al_items_new = al_items;

        }//con

        @Override
        public int getCount() {
            return al_items_new.size();
        }

        @Override
        public Object getItem(int position) {
            // Returns the position itself, not the label.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View rowview, ViewGroup parent) {

            // The view passed in is replaced by the cached row, which is why submitUrequest can
            // call this with null arguments and still get the row already on screen.
            rowview = rows[position];
            if (rowview == null) {
                holder1 = new Holder1();
                // inflate the layout
                inflater = LayoutInflater.from(ctx);
                rowview = inflater.inflate(R.layout.listitem_usize, null);

                holder1.tv_li = (TextView) rowview.findViewById(R.id.tv_u_size_li);
                holder1.spinner_u_size_li = (Spinner) rowview.findViewById(R.id.spinner_u_size_li);
                holder1.editText = (EditText) rowview.findViewById(R.id.edur1);

                holder1.tv_li.setText(""+al_items_new.get(position));

                // spinners_al holds one slot per row. onActivityResult reads it by row index.
                spinners_al.set(position, holder1.spinner_u_size_li);

                // sizes of the uniform type selected at this row
                   myadap1 = new ArrayAdapter<String>(ctx,
                            R.layout.mytextview,sizes_al_al.get(sel_indices.get(position)));

                holder1.spinner_u_size_li.setAdapter(myadap1);

                //------------------individual ADD Text changed listeners--------------------------
                holder1.editText.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        Log.e("LOG","position  at on Text change======"+position);

                        // Each watcher keeps its own final row position, so typing in row 2 always
                        // updates ed_values[2].
                        ed_values[position] = s.toString();

                    }

                    @Override
                    public void afterTextChanged(Editable editable) {

                    }
                });

                // Caching the built row keeps its label, spinner choice and typed quantity when
                // the list scrolls.
                rowview.setTag(holder1);
                rows[position] = rowview;
            } else {
                holder1 = (Holder1) rowview
                        .getTag();
            }

            return rowview;
        }// gv

    }// CusAdapter


    /**
     * Each new selection discards earlier rows: the spinner slots are reset to one null per label,
     * a new adapter is set and the quantities are blanked.
     */
    @Override
    public void selectedStrings(List<String> strings) {
        spinners_al.clear();
        spinners_al.addAll(Collections.<Spinner>nCopies(strings.size(), null));
        uni_sp_list.setAdapter(new CusAdapter1(UniformRequest.this,strings));

        // Every entry starts as "", so checkIfEmpty stays false until a quantity has been typed in
        // each row.
        ed_values  = new String[strings.size() ];
        for (int i = 0; i < strings.size(); i++) {
            ed_values[i] = "";
        }

        ll_list_head.setVisibility(View.VISIBLE);

    }

    /**
     * Rebuilds the type ids and size id lists in selection order; sel_indices keeps a reference to
     * the list passed in, not a copy.
     */
    @Override
    public void selectedIndices(List<Integer> indices) {
        Log.e("LOG", "indices===" + indices);
        sel_ids.clear();
        sel_sizes_id_al_al.clear();
        sel_indices = indices;

        for (int i = 0; i < indices.size(); i++) {
            // indices.get(i) indexes the full per-type lists, so row i gets the id and size ids of
            // the type it shows.
            sel_ids.add(uniform_ids.get(indices.get(i)));
            sel_sizes_id_al_al.add(sizes_id_al_al.get(indices.get(i)));
        }//for
        Log.e("LOG", "sel_ids====" + sel_ids.toString());

    }

}// class
