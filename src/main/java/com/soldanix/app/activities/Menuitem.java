/*
 * Supplies the navigation drawer content shared by screens: a fixed array of section headers and
 * menu entries, a BaseAdapter that renders it, and a click listener that maps each row position to
 * a destination screen. A host activity constructs it with its own context, then attaches
 * drawerlist_arr_adap and myListener to its drawer ListView. All inflation and startActivity calls
 * go through that stored context. The click positions are tied to the array's order, so inserting
 * or moving an entry means renumbering the switch cases. It also offers a connectivity check that
 * callers use.
 */
package com.soldanix.app.activities;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.soldanix.app.R;
import com.soldanix.app.alerts.alert;

/**
 * Although it extends ListActivity, the shown callers create it with new and use only its fields
 * and isConnectingToInternet, so onCreate runs only if the system starts it as an activity.
 */
public class Menuitem extends ListActivity  {
    private static final int ITEM_VIEW_TYPE_MENULIST = 0;
    private static final int ITEM_VIEW_TYPE_SEPARATOR = 1;
    private static final int ITEM_VIEW_TYPE_COUNT = 2;
    MenuAdapter drawerlist_arr_adap;
    Context ctx;
    AdapterView.OnItemClickListener myListener;

    /**
     * Field initializers, including array and menuItemClickListener, run before this body, so the
     * adapter built here already sees the full menu and myListener receives a non-null listener.
     */
    public Menuitem(Context ctx) {
        this.ctx = ctx;
        drawerlist_arr_adap = new MenuAdapter();
        myListener = menuItemClickListener;
    }

    // Plain strings are section headers, MenuList entries are clickable items
    final Object[] array = {"App Section",
                            new MenuList("SOP"), new MenuList("MIN"),
            new MenuList("Incident Report"), new MenuList("Uniform Request"), new MenuList("E-occurrence"), new MenuList("Operations Support"), new MenuList("Warning Notice"),
            new MenuList("Leave Form"), new MenuList("Training Refusal"),
            "My Account", new MenuList("My Profile"), new MenuList("Privacy Policy"), new MenuList("Logout")};


    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        // Only reached when launched as a real activity; it shows the same menu in the
        // ListActivity's own list.
        setListAdapter(drawerlist_arr_adap);
    }

    /**
     * Returns true only when an active network exists and reports both available and connected. No
     * active network (null) gives false, and any exception from the service lookup is logged and
     * also yields false.
     */
    public Boolean isConnectingToInternet() {
        Boolean isConnected = false;
        try {
            ConnectivityManager connectivity = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = connectivity.getActiveNetworkInfo();
            if (networkInfo != null && networkInfo.isAvailable() && networkInfo.isConnected()) {
                isConnected = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("LOG", "isConnected====" + isConnected);
        }
        return isConnected;
    }

    /**
     * Reads array directly, so there are 14 rows and getItem returns either a String header or a
     * MenuList.
     */
    public class MenuAdapter extends BaseAdapter {
        @Override
        public int getCount() {return array.length;}
        @Override
        public Object getItem(int position) {return array[position];}
        @Override
        public long getItemId(int position) {return position;}


        @Override
        public int getViewTypeCount() {return ITEM_VIEW_TYPE_COUNT;}
        @Override
        public int getItemViewType(int position) {return array[position] instanceof String ? ITEM_VIEW_TYPE_SEPARATOR : ITEM_VIEW_TYPE_MENULIST;}
        @Override
        public boolean isEnabled(int position) {return getItemViewType(position) != ITEM_VIEW_TYPE_SEPARATOR;}

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            int type = getItemViewType(position);
            // A recycled view is reused as is. Because the two view types are reported to
            // ListView, it only hands back a view of the same type, so header and item layouts are
            // never mixed.
            if(view == null) {
                view = LayoutInflater.from(ctx).inflate(type == ITEM_VIEW_TYPE_SEPARATOR ? R.layout.section : R.layout.list_item, parent, false);
            }
            if(type == ITEM_VIEW_TYPE_SEPARATOR) {
                ((TextView) view).setText((String) getItem(position));
            } else {
                MenuList menu = (MenuList) getItem(position);
                ((TextView) view).setText(menu.title);
            }
            return view;
        }
    }



    /**
     * The case numbers are array indexes: 1 SOP opens Sop, 2 MIN opens Mom, 9 Training Refusal
     * opens RefusalList, 11 opens Profile, 12 is Privacy Policy and 13 is Logout. Positions 0 and
     * 10 are headers and fall to default.
     */
    public AdapterView.OnItemClickListener menuItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
            switch (position){

                case 1:
                    Intent sop_intent = new Intent(ctx, Sop.class);
                    ctx.startActivity(sop_intent);
                    break;

                case 2:
                    Intent mom_intent = new Intent(ctx, Mom.class);
                    ctx.startActivity(mom_intent);
                    break;

                case 3:
                    Intent incident_intent = new Intent(ctx, IncidentReport.class);
                    ctx.startActivity(incident_intent);
                    break;

                case 4:
                    Intent unifreq_intent = new Intent(ctx, UniformRequest.class);
                    ctx.startActivity(unifreq_intent);
                    break;

                case 5:
                    Intent eoc_intent = new Intent(ctx, Eoocurence.class);
                    ctx.startActivity(eoc_intent);
                    break;

                case 6:
                    Intent ep_intent = new Intent(ctx, Equipment.class);
                    ctx.startActivity(ep_intent);
                    break;

                case 7:
                    Intent warning_intent = new Intent(ctx, Warning.class);
                    ctx.startActivity(warning_intent);
                    break;

                case 8:
                    Intent leave_intent = new Intent(ctx, LeaveForm.class);
                    ctx.startActivity(leave_intent);
                    break;

                case 9:
                    Intent tr_intent = new Intent(ctx, RefusalList.class);
                    ctx.startActivity(tr_intent);
                    break;

                case 11:
                    Intent profile_intent = new Intent(ctx, Profile.class);
                    ctx.startActivity(profile_intent);
                    break;

                case 12:
                    // Privacy Policy uses an implicit ACTION_VIEW intent, so the system picks an
                    // app that can handle the URL instead of a screen in this app.
                    Intent privacy_intent = new Intent(Intent.ACTION_VIEW);
                    privacy_intent.setData(Uri.parse("http://203.0.113.10/privacypolicy"));
                    ctx.startActivity(privacy_intent);
                    break;

                case 13:
                    Intent logout_intent = new Intent(ctx, Login.class);
                    // Logout does not start Login directly; the intent goes to the confirmation
                    // dialog helper together with the question text.
                    alert.show_ok_cancel_go_specific_clear_pref(ctx, null,
                           "Are you sure you want to log out? ", logout_intent);
                    break;

                default:
                    break;
            }
        }
    };

   /**
    * Exists so getItemViewType can tell items from headers by type; title is the only text an item
    * shows.
    */
   private static class MenuList {
        public String title;
        public  MenuList(String title) {
            this.title = title;
        }
    }


}
