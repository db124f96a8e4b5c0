/*
 * Shows the list of meeting minutes for the logged-in user's company and opens the details screen
 * for a chosen entry. onCreate sets up the drawer and header, then posts token, user_id and
 * company_id to the list endpoint. The fr_mom callback parses the reply into eleven parallel lists
 * indexed by meeting and shows the titles. A tap passes that index's values to Momdes for a
 * result, and when it returns status "done" every list is cleared and the same request is sent
 * again. The callback only appends, so each refetch relies on that clearing to avoid duplicate
 * rows.
 */
package com.soldanix.app.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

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

public class Mom extends Activity  {
    ListView momList,drawer_list_mom;
    Map<String,String> para ;
    DrawerLayout drawer;
    ProgressDialog prg;
    SharedPreferences PREFS ;
    String attendee_name;
    ImageView setting_icon;
    TextView company_name;
    Button acknowledged_mom;
    /**
     * Request code that lets onActivityResult recognise the return from Momdes.
     */
    private  static final int MOM_ACK = 3;

    /**
     * Parallel lists: entry i in each belongs to the i-th meeting in the server's result array,
     * and also to row i of momList.
     */
    ArrayList<String> mom_titles = new ArrayList<String>(), mom_ids = new ArrayList<String>(), created_at_al = new ArrayList<String>(), minutes_al = new ArrayList<String>(),
            location_al = new ArrayList<String>(), ended_al = new ArrayList<String>(), ack_al = new ArrayList<String>();
    /**
     * Per-meeting lists of strings, held with the raw ArrayList type and passed as string list
     * extras in the click handler.
     */
    ArrayList<ArrayList> attendee_al_al = new ArrayList<ArrayList>(), sno_al_al = new ArrayList<ArrayList>(), sub_al_al = new ArrayList<ArrayList>(), actionby_al_al = new ArrayList<ArrayList>();
    ArrayList<String> mom_ackarr = new ArrayList<String>();

    @Override
    public void onCreate(final Bundle savedInstances){
        super.onCreate(savedInstances);
        setContentView(R.layout.mom);
        // The themed wrapper styles the dialog. It must be created here, before getMomData shows
        // it.
        prg = new ProgressDialog(new ContextThemeWrapper(Mom.this, R.style.prgStyle));
        initMomScreen();
        getMomData();
    }


    private void initMomScreen() {
        // Opens the preferences file holding the session values (company_name, token, user_id,
        // company_id) that getMomData also sends.
        PREFS = getSharedPreferences("SOMS",MODE_PRIVATE);
        momList = (ListView) findViewById(R.id.listmom);
        drawer_list_mom = (ListView) findViewById(R.id.drawer_list_mom);
        setting_icon = (ImageView) findViewById(R.id.setting_mom);
        drawer = (DrawerLayout) findViewById(R.id.drawer_layout_mom);
        company_name = (TextView) findViewById(R.id.company_name);
        company_name.setText(PREFS.getString("company_name", ""));

        setting_icon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The drawer opens from the end edge; a second tap closes any open drawer.
                if (!drawer.isDrawerOpen(GravityCompat.END))
                    drawer.openDrawer(GravityCompat.END);
                else
                    drawer.closeDrawers();

            }
        });

        // The adapter and the listener come from two separate Menuitem instances, but both use
        // Mom.this as context, so they act as they would with one.
        drawer_list_mom.setAdapter(new Menuitem(Mom.this).drawerlist_arr_adap);
        drawer_list_mom.setOnItemClickListener(new Menuitem(Mom.this).myListener);

    }

    public void getMomData(){
        prg.setMessage("Loading.........");
        prg.show();
        // para is kept in a field because onActivityResult resends it unchanged.
        para = new HashMap<>();
        // A missing token or user_id is stored as a null value, while a missing company_id falls
        // back to an empty string.
        para.put("token",PREFS.getString("token", null));
        para.put("user_id", PREFS.getString("user_id", null));
        para.put("company_id", PREFS.getString("company_id",""));
        // The request runs in the background task. Results arrive only through fr_mom.complete,
        // which also dismisses the dialog.
        new HttpUrlEncodedTask(new fr_mom(), para).execute(Urls.momlist);
    }

    public void doBack(View view){
        Mom.this.finish();
    }

    public class fr_mom extends FRequestCallback{
        @Override
        public void complete(String result, Boolean error){
            prg.dismiss();

            // Connectivity is checked after the reply arrives. When offline, result is not parsed
            // and only a toast is shown.
            if(new Menuitem(Mom.this).isConnectingToInternet()) {
                try {
                    JSONObject jobj = new JSONObject(result);

                    // success 1 means data, 2 means an expired token, and any other value means no
                    // records.
                    int momstatus = jobj.getInt("success");

                    if (momstatus == 1) {
                        JSONArray jarr = jobj.getJSONArray("result");
                        for(int i = 0; i < jarr.length(); i++){
                            String title, mom_id, created_at, minutes_recorded_by, location, ended_at, acknow;
                            ArrayList<String> attendee_al = new ArrayList<String>();
                            ArrayList<String> sub_al, sno_sub_al, actionby_al;
                            String assignby, sub_mat;

                            title = jarr.getJSONObject(i).getString("title");
                            mom_id = jarr.getJSONObject(i).getString("id");
                            created_at = jarr.getJSONObject(i).getString("created_at");
                            minutes_recorded_by = jarr.getJSONObject(i).getString("minutes_recorded_by");
                            location = jarr.getJSONObject(i).getString("location");
                            ended_at = jarr.getJSONObject(i).getString("ended_at");
                            acknow = jarr.getJSONObject(i).getString("acknowledged");

                            JSONArray attendee = jarr.getJSONObject(i).getJSONArray("attendee");
                            JSONArray subjectmat = jarr.getJSONObject(i).getJSONObject("subject").getJSONArray("subject_list");
                            JSONArray assign_by = jarr.getJSONObject(i).getJSONObject("subject").getJSONArray("assign_by");

                            sub_al = new ArrayList<String>();
                            sno_sub_al = new ArrayList<String>();
                            actionby_al = new ArrayList<String>();

                            // k follows the attendee's position in the JSON, not the count kept,
                            // so skipped names leave gaps: for attendees A, NA, B the list holds "
                            // 1. A" and " 3. B".
                            for(int m = 0; m < attendee.length(); m++){
                                int k = m + 1;
                                attendee_name = attendee.getJSONObject(m).getString("attendee_name");

                                if(!attendee_name.equals("") && !attendee_name.equals("NA"))
                                    attendee_al.add(" " + k + ". " + attendee_name);
                            }

                            // subject_list and assign_by are paired by index n, so subject n is
                            // shown with assignee n, while the numbering list gets "1. ", "2. "
                            // and so on.
                            for(int n = 0; n < subjectmat.length(); n++){
                                int p = n + 1;

                                sub_mat = subjectmat.getJSONObject(n).getString("subject");
                                assignby = assign_by.getJSONObject(n).getString("assignee");

                                sub_al.add(" " + sub_mat);
                                sno_sub_al.add(p + ". ");
                                actionby_al.add(" " + assignby);
                            }

                            // All eleven lists are appended together, once per meeting, which
                            // keeps them the same length and aligned by index.
                            mom_titles.add(title);
                            ack_al.add(acknow + "");
                            mom_ids.add(mom_id);
                            created_at_al.add(created_at);
                            minutes_al.add(minutes_recorded_by);
                            location_al.add(location);
                            ended_al.add(ended_at);
                            attendee_al_al.add(attendee_al);
                            sno_al_al.add(sno_sub_al);
                            sub_al_al.add(sub_al);
                            actionby_al_al.add(actionby_al);
                        }

                        Log.e("LOG","attendee_al_al=="+attendee_al_al.toString());
                        Log.e("LOG","sno_al_al=="+sno_al_al.toString());
                        Log.e("LOG","sub_al_al=="+sub_al_al.toString());
                        Log.e("LOG","actionby_al_al=="+actionby_al_al.toString());
                        Log.e("LOG","ended_al=="+ended_al.toString());


                        // The adapter is backed by mom_titles itself, so clearing that list later
                        // empties the shown rows once notifyDataSetChanged is called.
                        ArrayAdapter<String> momAdapter = new ArrayAdapter<String>(Mom.this, R.layout.mytextview, mom_titles);
                        momList.setAdapter(momAdapter);

                    } else if (momstatus == 2) {
                        Intent intent = new Intent(Mom.this, Login.class);
                        // On token expiry the Login intent is handed to an alert helper together
                        // with the expiry message.
                        alert.show_ok_go_specific_with_clear_prefs(Mom.this, null,
                                "Token has expired, please login again.", intent);
                    } else {
                        alert.show_ok_only_no_task(Mom.this, null, "No minutes of meeting found.");
                    }
                } catch(Exception e) {
                    // Any parsing failure, such as a missing key or a reply that is not JSON, ends
                    // here with one generic message. Lists appended before the failure keep those
                    // entries.
                    alert.show_ok_only_no_task(Mom.this, null, "Something went wrong, please try again.");
                }
            } else {
                Toast.makeText(Mom.this, "You are currently offline.", Toast.LENGTH_SHORT).show();
            }

            // The listener is attached on every path, errors included. position indexes the parallel
            // lists, whose order matches the rows shown.
            momList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                    // Each extra is read at the tapped position from the parallel lists. The list
                    // extras carry that meeting's attendee, numbering, subject and assignee lists.
                    Intent next = new Intent(Mom.this, Momdes.class);
                    next.putExtra("MomTitle", mom_titles.get(position));
                    next.putExtra("MomID", mom_ids.get(position));
                    next.putExtra("created_at", created_at_al.get(position));
                    next.putExtra("minutes_recorded_by", minutes_al.get(position));
                    next.putExtra("location", location_al.get(position));
                    next.putExtra("ended_at", ended_al.get(position));
                    next.putExtra("acknowledged", ack_al.get(position));
                    next.putStringArrayListExtra("attendee_al", attendee_al_al.get(position));
                    next.putStringArrayListExtra("sno_al", sno_al_al.get(position));
                    next.putStringArrayListExtra("sub_al", sub_al_al.get(position));
                    next.putStringArrayListExtra("assignby_al", actionby_al_al.get(position));
                    // Started for a result so Momdes can report back through onActivityResult.
                    startActivityForResult(next, MOM_ACK);
                }
            });
        }
    }

    @Override
    public void onActivityResult(int reqcode,int resultcode,Intent data){
        super.onActivityResult(reqcode, resultcode, data);
        // Only a successful return from Momdes is handled, and only then is data read for
        // status_new.
        if(reqcode == MOM_ACK && resultcode == RESULT_OK){
            String status = data.getExtras().getString("status_new");
            if(status.equals("done")){
                // Clearing is required because fr_mom.complete only appends. Without it, the
                // reloaded meetings would be added after the old ones.
                mom_titles.clear();
                ack_al.clear();
                mom_ids.clear();
                created_at_al.clear();
                minutes_al.clear();
                location_al.clear();
                ended_al.clear();
                attendee_al_al.clear();
                sno_al_al.clear();
                sub_al_al.clear();
                actionby_al_al.clear();
                ((ArrayAdapter<?>) momList.getAdapter()).notifyDataSetChanged();

                prg.setMessage("Loading.........");
                prg.show();
                Log.e("LOG","params sent after ackno===="+para.keySet());
                // A fresh fr_mom callback is used with the same para map built in getMomData. It
                // rebuilds the lists and sets a new adapter.
                new HttpUrlEncodedTask(new fr_mom(), para).execute(Urls.momlist);

            }
        }
    }

 class Viewholder {
        TextView textView;
    }

}
