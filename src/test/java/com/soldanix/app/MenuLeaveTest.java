/*
 * Starts from a signed-in guard on the Sop screen and taps drawer rows by position, checking the
 * class each row starts and both outcomes of the logout dialog. The leave tests fill the Leave
 * Form through its handlers and date dialogs, then read what the server stored in its leaves
 * array, the PDF handed to the email intent and the Leave Status screens. tap and says are static
 * so RefusalProfileTest can reuse them.
 */
package com.soldanix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.widget.ListView;
import android.widget.Spinner;

import com.soldanix.app.activities.*;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Calendar;

/** Drawer and logout, leave application and leave status. */
public class MenuLeaveTest extends AppTest {
    /** Taps row pos of a list as the user would and returns the screen it starts, if any. */
    static Intent tap(Activity a, int listId, int pos) {
        // performItemClick needs a row view, so the adapter builds a fresh one; the main looper is
        // then idled so posted work runs before the started intent is read, which is null when the
        // tap starts nothing.
        ListView l = a.findViewById(listId);
        l.performItemClick(l.getAdapter().getView(pos, null, l), pos, pos);
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(a).getNextStartedActivity();
    }

    /** Runs a user action and returns the message of the alert it shows. */
    static String says(Runnable action) {
        // The alert already showing is captured before the action and handed to alertAfter with
        // the action's result.
        AlertDialog before = lastAlert();
        action.run();
        return alertAfter(before);
    }

    @Test
    public void drawerOpensEveryScreenAndLogsOut() throws Exception {
        Activity sop = open(signIn(GUARD, GUARD_PASS));
        waitFor(() -> ((ListView) sop.findViewById(R.id.listh1)).getAdapter() != null);
        // Drawer position i (from 1) maps to screens[i - 1]: position 0 is never tapped, position
        // 10 is skipped as null, 12 opens a view intent and 13 logs out.
        Class<?>[] screens = {Sop.class, Mom.class, IncidentReport.class, UniformRequest.class, Eoocurence.class,
                Equipment.class, Warning.class, LeaveForm.class, RefusalList.class, null, Profile.class};
        for (int i = 1; i <= screens.length; i++)
            if (screens[i - 1] != null) assertEquals(screens[i - 1].getName(), tap(sop, R.id.drawer_list_ir, i).getComponent().getClassName());
        assertEquals(Intent.ACTION_VIEW, tap(sop, R.id.drawer_list_ir, 12).getAction());

        // The logout row starts nothing on its own, only the confirm dialog; the negative button
        // keeps the session, so user_id 3 is still stored.
        assertEquals("Are you sure you want to log out? ", says(() -> assertNull(tap(sop, R.id.drawer_list_ir, 13))));
        press(AlertDialog.BUTTON_NEGATIVE);
        assertNull(shadowOf(sop).getNextStartedActivity());
        assertEquals("3", app.getSharedPreferences("SOMS", 0).getString("user_id", ""));

        // The positive button starts Login and clears every SOMS preference.
        tap(sop, R.id.drawer_list_ir, 13);
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(Login.class.getName(), shadowOf(sop).getNextStartedActivity().getComponent().getClassName());
        assertTrue(app.getSharedPreferences("SOMS", 0).getAll().isEmpty());
    }

    /** The Leave Form, opened from the drawer of the first screen, once its categories are in. */
    private LeaveForm leaveForm() throws Exception {
        Activity sop = open(signIn(GUARD, GUARD_PASS));
        // Drawer position 8 is LeaveForm, as in the screens table above.
        LeaveForm form = (LeaveForm) open(tap(sop, R.id.drawer_list_ir, 8));
        waitFor(() -> ((ListView) form.findViewById(R.id.ll1_leave)).getAdapter() != null);
        return form;
    }

    /** Opens a date dialog with the given handler and picks the day that many days from today. */
    private static Calendar pick(Runnable open, int days) {
        // The handler must open the dialog first, because the latest shown dialog is taken as the
        // date picker. Example: days 10 sets the date ten days after today; pressing the positive
        // button and idling the looper lets the form handle the chosen date.
        open.run();
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, days);
        DatePickerDialog d = (DatePickerDialog) ShadowDialog.getLatestDialog();
        d.updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
        d.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return c;
    }

    @Test
    public void leaveIsAppliedForAndEmailed() throws Exception {
        LeaveForm form = leaveForm();
        // Two leave categories, and alice admin at spinner position 1, come from the server's
        // leave data.
        assertEquals(2, ((ListView) form.findViewById(R.id.ll1_leave)).getAdapter().getCount());
        assertEquals("alice admin", ((Spinner) form.findViewById(R.id.sp_rcm)).getAdapter().getItem(1));

        // Row 1 is the category sent as leave_id 2 below.
        tap(form, R.id.ll1_leave, 1);
        // Ten days ahead to twelve days ahead, counted inclusively, gives 3 days, which the form
        // shows in ed3l and sends as total_leaves.
        Calendar from = pick(() -> form.open_cal(null), 10), to = pick(() -> form.open_cal1(null), 12);
        assertEquals("3", text(form, R.id.ed3l));

        assertEquals("You have applied for this leave.", says(() -> form.SaveLeave(null)));
        JSONObject leave = server.data().getJSONArray("leaves").getJSONObject(0);
        // The app sends dates as dd-MM-yyyy, so the picked calendars are formatted the same way to
        // compare.
        SimpleDateFormat api = new SimpleDateFormat("dd-MM-yyyy");
        assertEquals("2", leave.getString("leave_id"));
        assertEquals(api.format(from.getTime()), leave.getString("leave_from"));
        assertEquals(api.format(to.getTime()), leave.getString("leave_to"));
        assertEquals("3", leave.getString("total_leaves"));

        form.emailLeave(null);
        Intent send = shadowOf(form).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The emailed file is the PDF written under pdf_soms on external storage; its bytes are
        // read as ISO-8859-1 so each byte maps to one char when checking the %PDF header.
        File pdf = new File(Environment.getExternalStorageDirectory(), "pdf_soms/myPdfFile3.pdf");
        assertEquals(Uri.fromFile(pdf), send.getParcelableExtra(Intent.EXTRA_STREAM));
        assertTrue(new String(Files.readAllBytes(pdf.toPath()), "ISO-8859-1").startsWith("%PDF"));
    }

    @Test
    public void incompleteLeaveIsRefused() throws Exception {
        LeaveForm form = leaveForm();
        // Each missing field is reported in turn (the to date before a start date, then category,
        // from date and to date), and nothing reaches the server's leaves array.
        assertEquals("Please select start date!!", says(() -> form.open_cal1(null)));
        assertEquals("Please choose leave category!!!", says(() -> form.SaveLeave(null)));
        tap(form, R.id.ll1_leave, 0);
        assertEquals("Please select from date!!", says(() -> form.SaveLeave(null)));
        pick(() -> form.open_cal(null), 1);
        assertEquals("Please select to date!!", says(() -> form.SaveLeave(null)));
        assertEquals(0, server.data().getJSONArray("leaves").length());
    }

    @Test
    public void leaveStatusListsLeavesAndShowsOne() throws Exception {
        LeaveForm form = leaveForm();
        form.leaveStatus(null); // the Leave Status button
        Intent status = shadowOf(form).getNextStartedActivity();
        // With no leaves stored, LeaveStatus shows the empty-list message as soon as it is set up.
        assertEquals("No requested leaves found.", says(() -> Robolectric.buildActivity(LeaveStatus.class, status).setup()));

        // The leave is put straight into the server data with leave_id 1; the detail screen shows
        // that category's name, the from date turned from dd-MM-yyyy into dd/MM/yyyy, the day
        // count and the status.
        server.data().getJSONArray("leaves").put(new JSONObject("{id:'9', user_id:'3', leave_id:'1', leave_status:'Approved',"
                + " leave_from:'01-07-2024', leave_to:'03-07-2024', total_leaves:'3', recommended_by:'2', leave_approved_by:'1',"
                + " updated_by:'1', created_at:'2024-06-20 10:00:00', updated_at:'2024-06-21 09:00:00'}"));
        // Opening the same status intent again loads the list, now holding the added leave.
        Activity list = open(status);
        waitFor(() -> ((ListView) list.findViewById(R.id.listview_LS)).getAdapter() != null);
        Activity leave = open(tap(list, R.id.listview_LS, 0));
        assertEquals("Annual Leave", text(leave, R.id.tv_l_cat_st));
        assertEquals("01/07/2024", text(leave, R.id.txt_lfrom_st));
        assertEquals("3", text(leave, R.id.tv_days_st));
        assertEquals("Approved", text(leave, R.id.tv_lst_st));
    }
}
