/*
 * Robolectric tests that sign in as the guard and drive the equipment request screen, its status
 * list, and the warning list and form, checking each alert's text and what the test server's JSON
 * holds afterwards. Screens are reached by clicking drawer entries 6 and 7 on the signed-in menu.
 * Each list is read only once its adapter is set, since rows arrive after loading. Tests seed
 * other request states by editing server.data() directly and then reopening the list. The
 * signature screen is answered either through sign or with a reply that carries no signature.
 */
package com.soldanix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.soldanix.app.activities.Equipment;
import com.soldanix.app.activities.EquipmentList;
import com.soldanix.app.activities.Warning;
import com.soldanix.app.activities.WarningForm;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;

/** Equipment request, equipment status and warnings. */
public class EquipmentWarningTest extends AppTest {

    /** Picks a drawer entry on {@code from} and opens the screen it starts. */
    static <T extends Activity> T fromDrawer(Activity from, int position) throws Exception {
        ((ListView) from.findViewById(R.id.drawer_list_ir)).performItemClick(null, position, position);
        // The click passes the position as both position and id. The activity it starts is taken
        // from the shadow's queue of started intents and opened, so a click that starts nothing
        // hands a null intent on.
        return open(shadowOf(from).getNextStartedActivity());
    }

    /** Types quantity, description and remarks into an equipment row as the list builds it. */
    static void row(ListView rows, int i, String qty, String des, String rem) {
        // With a null convertView the adapter builds a fresh row that is not one of the list's
        // children, so the typed values count only if the row hands its edits back to the
        // adapter's data.
        View row = rows.getAdapter().getView(i, null, rows);
        ((EditText) row.findViewById(R.id.ed_eq3)).setText(qty);
        ((EditText) row.findViewById(R.id.ed_eq1)).setText(des);
        ((EditText) row.findViewById(R.id.ed_eq2)).setText(rem);
    }

    static Equipment openEquipment(Activity from) throws Exception {
        // Drawer entry 6 starts the equipment screen; its rows load afterwards, hence the wait for
        // an adapter before any row is touched.
        Equipment eq = fromDrawer(from, 6);
        ListView rows = eq.findViewById(R.id.listeq);
        waitFor(() -> rows.getAdapter() != null);
        return eq;
    }

    @Test
    public void equipmentRequestIsSignedSentAndListedPending() throws Exception {
        Equipment eq = openEquipment(open(signIn(GUARD, GUARD_PASS)));
        ListView rows = eq.findViewById(R.id.listeq);
        assertEquals("Torch", ((TextView) rows.getAdapter().getView(0, null, rows).findViewById(R.id.tv_eq_li)).getText().toString());
        // Only row 1 gets a quantity, so the first stored item checked below is that row's.
        row(rows, 1, "2", "Battery dead", "Night shift");
        ((RadioButton) eq.findViewById(R.id.rd_new)).setChecked(true);
        eq.submitEq(null);
        sign(eq);
        assertEquals("New equipment requested successfully.", alertAfter(null));
        JSONObject item = server.data().getJSONArray("equipment_requests").getJSONObject(0).getJSONArray("items").getJSONObject(0);
        assertEquals("2 Battery dead Night shift", item.getString("quantity") + " " + item.getString("description") + " " + item.getString("remark"));

        // then an approved request and one neither pending nor approved: each shows its own status
        JSONArray reqs = server.data().getJSONArray("equipment_requests");
        // Each copy is made by reparsing the first request's JSON text, so the two added requests
        // are separate objects differing only in request_process "1" and "2"; the status list then
        // has three rows.
        for (String process : new String[]{"1", "2"}) reqs.put(new JSONObject(reqs.getJSONObject(0).toString()).put("request_process", process));
        eq.checkEq(null);
        EquipmentList status = open(shadowOf(eq).getNextStartedActivity());
        ListView list = status.findViewById(R.id.listview_EQS);
        waitFor(() -> list.getAdapter() != null);
        assertEquals(3, list.getAdapter().getCount());
        for (int i = 1; i < 3; i++) {
            // Row 1 (process "1") shows "Approved" and row 2 (process "2") shows an empty status.
            assertEquals(i == 1 ? "Approved" : "", ((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.tv_us3)).getText().toString());
        }
        View r = list.getAdapter().getView(0, null, list);
        // Row 0 is the request just sent, still pending and dated today in dd/MM/yyyy; its title
        // is the item name followed by "(2 pieces )" from the quantity typed.
        assertEquals("Walkie-talkie(2 pieces ) " + new SimpleDateFormat("dd/MM/yyyy").format(new Date()) + " Pending",
                ((TextView) r.findViewById(R.id.tv_us1)).getText() + " " + ((TextView) r.findViewById(R.id.tv_us2)).getText()
                        + " " + ((TextView) r.findViewById(R.id.tv_us3)).getText());
    }

    @Test
    public void equipmentRefusesNoTypeNoQuantityAndZero() throws Exception {
        Equipment eq = openEquipment(open(signIn(GUARD, GUARD_PASS)));
        ListView rows = eq.findViewById(R.id.listeq);
        // Cleared first so the null check at the end proves no refused attempt opened the
        // signature screen.
        shadowOf(eq).clearNextStartedActivities();
        // A quantity is set but no request type is chosen, so the type check fires first.
        row(rows, 0, "1", "", "");
        eq.submitEq(null);
        assertEquals("Please Select Request type.", alertAfter(null));
        ((RadioButton) eq.findViewById(R.id.rd_repair)).setChecked(true);
        // With the type chosen and the only quantity cleared, the at-least-one check fires.
        row(rows, 0, "", "", "");
        // The previous dialog is kept so alertAfter looks for a newer one rather than rereading
        // the same message.
        AlertDialog before = lastAlert();
        eq.submitEq(null);
        assertEquals("Please select at-least one equipment with quantity!!!", alertAfter(before));
        row(rows, 0, "2", "", "");
        // A zero in row 1 is refused even though row 0 has a valid quantity of 2; the expected
        // message starts with a space, as the screen shows it.
        row(rows, 1, "0", "", "");
        before = lastAlert();
        eq.submitEq(null);
        assertEquals(" Please select other than zero.", alertAfter(before));
        assertNull(shadowOf(eq).getNextStartedActivityForResult());
    }

    /** Hands back, from the signature screen that {@code a} opened, "done" without the signature's bytes. */
    static void signUnreadable(Activity a) {
        // The pending request for a result is answered with RESULT_OK and only a "status" extra of
        // "done", so the screen gets no signature image to save.
        IntentForResult req = shadowOf(a).getNextStartedActivityForResult();
        shadowOf(a).receiveResult(req.intent, Activity.RESULT_OK, new Intent().putExtra("status", "done"));
    }

    @Test
    public void signatureThatCannotBeSavedIsNotSent() throws Exception {
        Activity menu = open(signIn(GUARD, GUARD_PASS));
        Equipment eq = openEquipment(menu);
        row(eq.findViewById(R.id.listeq), 0, "1", "", "");
        ((RadioButton) eq.findViewById(R.id.rd_new)).setChecked(true);
        eq.submitEq(null);
        // Submitting stops at an error alert instead of sending, and once the alert is dismissed
        // the equipment screen stays open.
        signUnreadable(eq);
        assertEquals("Something went wrong, please try again.", alertAfter(null));
        press(AlertDialog.BUTTON_POSITIVE);
        assertFalse(eq.isFinishing());

        // The same signed-in menu is reused to open the warnings screen from drawer entry 7.
        Warning warnings = fromDrawer(menu, 7);
        ListView list = warnings.findViewById(R.id.list_war);
        waitFor(() -> list.getAdapter() != null);
        list.performItemClick(null, 0, 0);
        // The form is started for a result, so its intent comes from the result queue.
        WarningForm form = open(shadowOf(warnings).getNextStartedActivityForResult().intent);
        form.ackWarning(null);
        AlertDialog before = lastAlert();
        signUnreadable(form);
        // told at once, with nothing sent
        assertTrue(lastAlert() != before);
        assertEquals("Something went wrong, please try again.", shadowOf(lastAlert()).getMessage().toString());
    }

    @Test
    public void warningIsShownEmailedAndAcknowledged() throws Exception {
        Warning warnings = fromDrawer(open(signIn(GUARD, GUARD_PASS)), 7);
        ListView list = warnings.findViewById(R.id.list_war);
        waitFor(() -> list.getAdapter() != null);
        assertEquals("Warning 1", list.getAdapter().getItem(0));
        // The adapter's items are warning titles; clicking the first starts the form for a result.
        list.performItemClick(null, 0, 0);
        IntentForResult open = shadowOf(warnings).getNextStartedActivityForResult();
        WarningForm form = open(open.intent);
        // The form shows the warning details, the guard's name twice, the NRIC and the issuing
        // manager from the seeded data.
        assertEquals("Late for shift on 02-04-2024.", text(form, R.id.txt_war3).trim());
        assertEquals("Gary guard|Name: Gary guard|NRIC: S1000003C|martin manager", text(form, R.id.txt_war2) + "|"
                + text(form, R.id.txt_war6) + "|" + text(form, R.id.txt_war7) + "|" + text(form, R.id.txt_war11));

        form.emailWarning(null);
        File pdf = new File(Environment.getExternalStorageDirectory(), "pdf_soms/myPdfFile1.pdf");
        // Reading as ISO-8859-1 maps each byte to one character, so the check sees the raw "%PDF"
        // header at the start of the file.
        assertTrue(new String(Files.readAllBytes(pdf.toPath()), "ISO-8859-1").startsWith("%PDF"));
        // emailWarning writes the PDF first and then starts a share intent whose stream extra is
        // that file's uri.
        Intent send = shadowOf(form).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(Uri.fromFile(pdf), send.getParcelableExtra(Intent.EXTRA_STREAM));

        form.ackWarning(null);
        sign(form);
        assertEquals("You are acknowledged successfully.", alertAfter(null));
        lastAlert().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(form::isFinishing);
        Object oldAdapter = list.getAdapter();
        // The form's result code and intent are handed to the warnings screen by hand, which
        // starts its reload.
        shadowOf(warnings).receiveResult(open.intent, shadowOf(form).getResultCode(), shadowOf(form).getResultIntent());
        // the user touches the screen while the reload runs: the list lays out its rows again
        layout(list);
        // The old adapter is kept so the wait ends only when the reload installs a new one; the
        // list then holds two entries.
        waitFor(() -> list.getAdapter() != oldAdapter);
        assertEquals(2, list.getAdapter().getCount());

        list.performItemClick(null, 0, 0);
        WarningForm again = open(shadowOf(warnings).getNextStartedActivityForResult().intent);
        AlertDialog before = lastAlert();
        // Cleared so the null check below shows the refusal opened no signature screen.
        shadowOf(again).clearNextStartedActivities();
        again.ackWarning(null);
        assertEquals("You have already acknowledged this warning.", alertAfter(before));
        assertNull(shadowOf(again).getNextStartedActivityForResult());
    }
}
