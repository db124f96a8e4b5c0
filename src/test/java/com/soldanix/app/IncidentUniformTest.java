/*
 * Robolectric tests, run with native graphics so the photo and signature bitmaps can be checked as
 * PNG bytes. They sign in as the guard and drive the incident report, uniform request and uniform
 * status screens, then check the alerts shown, the fields reset, and the JSON and uploaded files
 * the test server holds. Screens are built directly after sign-in rather than through the menu.
 * Attachments go through the app's content chooser, answered with a file: or content: uri, and
 * uploads are fetched back over HTTP so their bytes can be compared. Uniform helpers drive the
 * multi-choice type picker, then scroll the row list so each row touched is a laid-out child,
 * since rows past the screen are recycled.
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
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.soldanix.app.activities.IncidentReport;
import com.soldanix.app.activities.UniformRequest;
import com.soldanix.app.activities.Uniformstatus;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;

/** Incident report, uniform request and uniform status. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class IncidentUniformTest extends AppTest {

    static void type(Activity a, int id, String s) {
        ((EditText) a.findViewById(id)).setText(s);
    }

    /** Picks a file holding {@code data} in the chooser that {@code ir} opens. */
    void attach(IncidentReport ir, String name, byte[] data) throws Exception {
        // The file is written into the app's cache directory under name, and its file: uri goes
        // through the same chooser path as any other document.
        File f = new File(app.getCacheDir(), name);
        Files.write(f.toPath(), data);
        attach(ir, Uri.fromFile(f));
    }

    /** Picks the document at {@code doc}, a file: or content: uri, in the chooser that {@code ir} opens. */
    static void attach(IncidentReport ir, Uri doc) {
        // addAttachments must start an ACTION_GET_CONTENT request; the reply carries the
        // document's uri as its data, as a picker would.
        ir.addAttachments(null);
        IntentForResult req = shadowOf(ir).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, req.intent.getAction());
        shadowOf(ir).receiveResult(req.intent, Activity.RESULT_OK, new Intent().setData(doc));
    }

    /** Signs in as the guard and opens {@code screen}, with no screen left waiting to be played. */
    <T extends Activity> T open(Class<T> screen) {
        // The intent returned by sign-in is left unused. Clearing the application's started
        // activities drops whatever sign-in queued, and setup runs the screen through create,
        // start and resume.
        signIn(GUARD, GUARD_PASS);
        shadowOf(app).clearNextStartedActivities();
        return Robolectric.buildActivity(screen).setup().get();
    }

    @Test
    public void incidentReportGoesUpWithPhotoAttachmentSignatureAndPickedDate() throws Exception {
        IncidentReport ir = open(IncidentReport.class);
        // The field starts as a 10-character dd/MM/yyyy date followed by the time, so
        // substring(10) keeps the time part, which picking a date must leave unchanged.
        String time = text(ir, R.id.edtxt_date_time).substring(10);
        type(ir, R.id.edtxt_title, "Gate left open");
        type(ir, R.id.edtxt_details, "North gate found open at night");
        type(ir, R.id.edtxt_act_taken, "Closed and locked it");
        type(ir, R.id.val_off_incharge, "Tan");
        ir.open_cal(null);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Months are zero-based in updateDate, so 4 is May and the field reads 06/05/2024.
        picker.updateDate(2024, 4, 6);
        picker.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        // Idling the main looper lets the date listener run before the field is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("06/05/2024" + time, text(ir, R.id.edtxt_date_time));

        // A camera activity is registered for ACTION_IMAGE_CAPTURE so the capture intent started
        // by the image view's click resolves to an app.
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "camera";
        camera.activityInfo.name = "camera.Capture";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        ir.findViewById(R.id.img_report).performClick();
        IntentForResult shot = shadowOf(ir).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shot.intent.getAction());
        // The capture result returns an 8 by 8 bitmap in the "data" extra, which becomes the
        // single uploaded image checked below.
        shadowOf(ir).receiveResult(shot.intent, Activity.RESULT_OK,
                new Intent().putExtra("data", Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)));
        // two documents from two folders, both named scan.pdf
        for (String doc : new String[]{"gate", "fence"}) {
            // Each content uri's stream yields its folder name as bytes, so the stored uploads can
            // be told apart even though both are named scan.pdf.
            Uri uri = Uri.parse("content://docs/" + doc + "/scan.pdf");
            shadowOf(app.getContentResolver()).registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(doc.getBytes()));
            attach(ir, uri);
        }
        assertEquals("2attachments", text(ir, R.id.tv_incident));

        AlertDialog before = lastAlert();
        ir.addSignature(null);
        sign(ir);
        // Submission goes through the signature flow. Afterwards every text field and the
        // attachment count are empty, the preview strip has no children, the date is reset to
        // today and the image can still be clicked.
        assertEquals("Incident Report Submitted.", alertAfter(before));
        assertEquals("", text(ir, R.id.edtxt_title) + text(ir, R.id.edtxt_details) + text(ir, R.id.edtxt_act_taken)
                + text(ir, R.id.val_off_incharge) + text(ir, R.id.tv_incident));
        assertEquals(0, ((ViewGroup) ir.findViewById(R.id.hsv_lv)).getChildCount());
        assertEquals(new SimpleDateFormat("dd/MM/yyyy").format(new Date()), text(ir, R.id.edtxt_date_time).substring(0, 10));
        assertTrue(ir.findViewById(R.id.img_report).hasOnClickListeners());

        JSONObject inc = server.data().getJSONArray("incidents").getJSONObject(0);
        // The server stores the picked date with dashes, 06-05-2024, followed by the same time
        // text, and reported_by_id 3 for the guard.
        assertEquals("Gate left open|North gate found open at night|Closed and locked it|Tan|06-05-2024" + time + "|3",
                inc.getString("incident_title") + "|" + inc.getString("incident_details") + "|" + inc.getString("action_taken")
                        + "|" + inc.getString("officer_incharge") + "|" + inc.getString("date_time") + "|" + inc.getString("reported_by_id"));
        JSONArray docs = inc.getJSONArray("attachments");
        // Fetching each stored name returns the original bytes in order, "gate" then "fence"; the
        // second name still ends with _scan.pdf although it shares the first one's file name.
        assertEquals("gate fence", new String(get(docs.getString(0))) + " " + new String(get(docs.getString(1))));
        assertTrue(docs.getString(1).endsWith("_scan.pdf"));
        assertEquals(1, inc.getJSONArray("images").length());
        // A PNG file starts with byte 0x89 and then the letters PNG, so bytes 1 to 3 decode to
        // "PNG" for both the photo and the signature.
        assertEquals("PNG", new String(get(inc.getJSONArray("images").getString(0)), 1, 3, "UTF-8"));
        assertEquals("PNG", new String(get(inc.getString("signature")), 1, 3, "UTF-8"));
    }

    byte[] get(String upload) throws Exception {
        // Reads the whole upload from the test server's uploads path.
        return new URL(server.baseUrl() + "uploads/" + upload).openStream().readAllBytes();
    }

    @Test
    public void incidentRefusesEmptyFieldsAndAttachmentOver2MB() throws Exception {
        IncidentReport ir = open(IncidentReport.class);
        // Each press of addSignature hits the first empty field's message. Typing "x" into that
        // field lets the next press reach the following check, so the three messages come in this
        // order.
        String[] messages = {"Title must be filled out!!", "Details must be filled out!!", "Action taken must be filled out!!"};
        int[] fields = {R.id.edtxt_title, R.id.edtxt_details, R.id.edtxt_act_taken};
        for (int i = 0; i < 3; i++) {
            AlertDialog before = lastAlert();
            ir.addSignature(null);
            assertEquals(messages[i], alertAfter(before));
            type(ir, fields[i], "x");
        }
        // None of the refused presses started the signature screen.
        assertNull(shadowOf(ir).getNextStartedActivityForResult());
        AlertDialog before = lastAlert();
        // 2 * 1024 * 1024 + 1 is 2,097,153 bytes, one byte over 2 MB, so the file is refused and
        // the attachment count stays empty.
        attach(ir, "big.bin", new byte[2 * 1024 * 1024 + 1]);
        assertEquals("Please choose file less than 2MB.", alertAfter(before));
        assertEquals("", text(ir, R.id.tv_incident));
    }

    /** Opens the type picker of {@code ur}, toggles the types at {@code toggle}, and presses OK. */
    static ListView pick(UniformRequest ur, int... toggle) {
        // Clicking the type spinner opens its dialog; the short idle lets the dialog show before
        // it is read.
        ur.findViewById(R.id.spinner1ur).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        // Each index toggles that entry's current check. Shirt at 0 starts checked in these tests,
        // so pick(ur, 1) gives Shirt and Trousers, and a later pick(ur, 0) leaves Trousers alone.
        for (int i : toggle) shadowOf(d).clickOnItem(i);
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ListView rows = ur.findViewById(R.id.uni_sp_list);
        // A second idle lets the row list lay out the picked types.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return rows;
    }

    /** Scrolls to row {@code i}, picks its size and types its quantity; returns the row's "type size". */
    static String row(ListView rows, int i, int size, String qty) {
        // Rows are taken as laid-out children, not fresh adapter views, so the size and quantity
        // edits land on the view the list shows and must survive when the list recycles that view.
        View r = scroll(rows, i);
        ((Spinner) r.findViewById(R.id.spinner_u_size_li)).setSelection(size);
        ((EditText) r.findViewById(R.id.edur1)).setText(qty);
        // For row 0 with size index 1 this reads "Shirt M".
        return ((TextView) r.findViewById(R.id.tv_u_size_li)).getText() + " " + ((Spinner) r.findViewById(R.id.spinner_u_size_li)).getSelectedItem();
    }

    static View scroll(ListView rows, int i) {
        // After selecting row i the list lays out around it, and the row's child index is i minus
        // the first visible position: with rows from 3 onward visible, row 7 is child 4.
        rows.setSelection(i);
        shadowOf(Looper.getMainLooper()).idle();
        return rows.getChildAt(i - rows.getFirstVisiblePosition());
    }

    static String submit(UniformRequest ur) {
        // Remembers the last dialog so the returned text belongs to the alert this submit raised.
        AlertDialog before = lastAlert();
        ur.submitUrequest(null);
        return alertAfter(before);
    }

    UniformRequest openUniformRequest() {
        UniformRequest ur = open(UniformRequest.class);
        Spinner types = ur.findViewById(R.id.spinner1ur);
        // The wait ends once the types have loaded and the first, Shirt, is selected.
        waitFor(() -> "Shirt".equals(types.getSelectedItem()));
        return ur;
    }

    /** The rows Uniformstatus shows, opened from {@code ur}: "title | date | status" each. */
    static String status(UniformRequest ur) {
        ur.checkStatusOfUniforms(null);
        // The status screen is built from the intent the request screen started for a result. With
        // no stored requests, an alert says none were found, as the refusal test expects.
        Uniformstatus st = Robolectric.buildActivity(Uniformstatus.class, shadowOf(ur).getNextStartedActivityForResult().intent).setup().get();
        ListView lv = st.findViewById(R.id.listview_US);
        waitFor(() -> lv.getAdapter() != null);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            // Each row is built fresh from the adapter with a null convertView and read as title,
            // date and status.
            View v = lv.getAdapter().getView(i, null, lv);
            sb.append(((TextView) v.findViewById(R.id.tv_us1)).getText()).append(" | ").append(((TextView) v.findViewById(R.id.tv_us2)).getText())
                    .append(" | ").append(((TextView) v.findViewById(R.id.tv_us3)).getText()).append("\n");
        }
        return sb.toString();
    }

    @Test
    public void uniformRequestIsSentAndShownPending() throws Exception {
        UniformRequest ur = openUniformRequest();
        ListView rows = pick(ur, 1);
        // Shirt and Trousers give two rows, and a row's size spinner offers three sizes.
        assertEquals(2, rows.getChildCount());
        assertEquals(3, ((Spinner) rows.getChildAt(0).findViewById(R.id.spinner_u_size_li)).getCount());
        // Size index 1 is M for Shirt and 32 for Trousers.
        assertEquals("Shirt M", row(rows, 0, 1, "2"));
        assertEquals("Trousers 32", row(rows, 1, 1, "1"));
        AlertDialog before = lastAlert();
        ur.submitUrequest(null);
        sign(ur);
        assertEquals("Uniform requested successfully.", alertAfter(before));
        String today = new SimpleDateFormat("dd/MM/yyyy").format(new Date());
        // Each item of a request is its own status row, titled type (size)(n pieces ), dated today
        // and Pending.
        assertEquals("Shirt (M)(2 pieces ) | " + today + " | Pending\nTrousers (32)(1 pieces ) | " + today + " | Pending\n", status(ur));
        // approved, then a request neither pending nor approved: each shows its own status
        JSONArray reqs = server.data().getJSONArray("uniform_requests");
        // The stored request becomes approved, and a copy made from its JSON text gets process
        // "2", so the four rows show Approved twice and then an empty status twice.
        reqs.getJSONObject(0).put("request_process", "1");
        reqs.put(new JSONObject(reqs.getJSONObject(0).toString()).put("request_process", "2"));
        String shirt = "Shirt (M)(2 pieces ) | " + today + " | ", trousers = "Trousers (32)(1 pieces ) | " + today + " | ";
        assertEquals(shirt + "Approved\n" + trousers + "Approved\n" + shirt + "\n" + trousers + "\n", status(ur));
    }

    @Test
    public void uniformRowsPastOneScreenKeepTheirOwnTypeSizeAndQuantity() throws Exception {
        String[] more = {"Jacket", "Boots", "Belt", "Tie", "Badge"};
        for (int t = 0; t < more.length; t++) {
            // Five types get ids 4 to 8, each with sizes A and B whose ids are 10+2t and 11+2t:
            // Jacket has 10 and 11, Badge has 18 and 19.
            server.data().getJSONArray("uniform_types").put(new JSONObject().put("id", "" + (4 + t)).put("name", more[t]).put("sizes", new JSONArray()
                    .put(new JSONObject().put("id", "" + (10 + 2 * t)).put("name", "A")).put(new JSONObject().put("id", "" + (11 + 2 * t)).put("name", "B"))));
        }
        UniformRequest ur = openUniformRequest();
        // Toggling indices 1 to 7 with Shirt already checked gives eight rows, more than the list
        // lays out at once.
        ListView rows = pick(ur, 1, 2, 3, 4, 5, 6, 7);
        assertTrue(rows.getChildCount() < 8);
        StringBuilder shown = new StringBuilder();
        // Row i gets quantity i+1 and size index 1, except Cap at row 2, which gets index 0, its
        // Free size.
        for (int i = 0; i < 8; i++) shown.append(row(rows, i, i == 2 ? 0 : 1, "" + (i + 1))).append(", ");
        // Scrolling back up from the bottom makes the list reuse views, and each row must still
        // show its own type and quantity.
        for (int i = 7; i >= 0; i--) {
            View r = scroll(rows, i);
            shown.append(((TextView) r.findViewById(R.id.tv_u_size_li)).getText()).append(((EditText) r.findViewById(R.id.edur1)).getText()).append(" ");
        }
        assertEquals("Shirt M, Trousers 32, Cap Free size, Jacket B, Boots B, Belt B, Tie B, Badge B, "
                + "Badge8 Tie7 Belt6 Boots5 Jacket4 Cap3 Trousers2 Shirt1 ", shown.toString());
        AlertDialog before = lastAlert();
        ur.submitUrequest(null);
        sign(ur);
        assertEquals("Uniform requested successfully.", alertAfter(before));
        JSONArray items = server.data().getJSONArray("uniform_requests").getJSONObject(0).getJSONArray("items");
        StringBuilder stored = new StringBuilder();
        for (int i = 0; i < items.length(); i++) {
            JSONObject it = items.getJSONObject(i);
            stored.append(it.getString("uniform_id")).append(":").append(it.getString("uniform_size_id")).append(":").append(it.getString("quantity")).append(" ");
        }
        // Each item is stored as uniform_id:size_id:quantity. With size B chosen, Jacket becomes
        // 4:11:4 and Badge becomes 8:19:8.
        assertEquals("1:2:1 2:5:2 3:6:3 4:11:4 5:13:5 6:15:6 7:17:7 8:19:8 ", stored.toString());
    }

    @Test
    public void uniformRefusesNothingPickedEmptyQuantityAndZero() {
        UniformRequest ur = openUniformRequest();
        AlertDialog before = lastAlert();
        // Asking for status before any request exists shows the not-found alert.
        status(ur);
        assertEquals("No requested uniforms found.", alertAfter(before));
        // Submitting with nothing picked is refused first.
        assertEquals("Please select uniform size and quantity!!!", submit(ur));
        ListView rows = pick(ur, 1);
        // Shirt gets a quantity but Trousers has none, so the quantity check fires.
        row(rows, 0, 0, "1");
        assertEquals("Please fill in the quantities.", submit(ur));
        // A zero quantity is refused even beside a valid one; the expected text starts with a
        // space.
        row(rows, 1, 0, "0");
        assertEquals(" Please select other than zero.", submit(ur));
        // None of the refusals started the signature screen.
        assertNull(shadowOf(ur).getNextStartedActivityForResult());
        // changing the pick after a refusal: Trousers alone, in size 32
        rows = pick(ur, 0);
        assertEquals("Trousers 32", row(rows, 0, 1, "3"));
        before = lastAlert();
        ur.submitUrequest(null);
        sign(ur);
        assertEquals("Uniform requested successfully.", alertAfter(before));
        // Only the first status row is compared: Trousers in size 32, three pieces.
        assertEquals("Trousers (32)(3 pieces )", status(ur).split(" \\| ")[0]);
    }
}
