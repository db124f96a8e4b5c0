/*
 * Robolectric tests that drive the e-occurrence screens as a user would, against the server that
 * AppTest starts for each test. seed adds records to the server's data before a screen opens; open
 * signs the guard in and starts Eoocurence; rows waits until the list holds a given count;
 * addOrEdit plays the AddOccurence screen that Eoocurence started and hands its result back. Tests
 * check both what the screens show and what the server's data holds afterwards.
 */
package com.soldanix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.soldanix.app.activities.AddOccurence;
import com.soldanix.app.activities.Eoocurence;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

/** E-occurrence list and search, add / edit, delete. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EoccurenceTest extends AppTest {

    /** Adds an occurrence of the guard to the server's data (photo "1.png" under photoId, if given). */
    JSONObject seed(String id, String dateTime, String photoId) throws Exception {
        // An occurrence without photoId still gets an empty photos array.
        JSONArray photos = new JSONArray();
        if (photoId != null) photos.put(new JSONObject().put("id", photoId).put("photo_name", "1.png"));
        JSONObject o = new JSONObject().put("id", id).put("user_id", "3").put("title", "Clocking").put("date_time", dateTime)
                .put("details_of_eoccurrence", "<p>Clocked in.</p>").put("eoccurrence_site", "Harbour Mall").put("photos", photos);
        // The record goes into the same array the server answers from, and is returned so that a
        // test can check its photos after edits.
        server.data().getJSONArray("eoccurrences").put(o);
        return o;
    }

    Eoocurence open() {
        // Signing in before the screen is built means it starts with the guard's session.
        signIn(GUARD, GUARD_PASS);
        return Robolectric.buildActivity(Eoocurence.class).setup().get();
    }

    static ListView rows(Eoocurence eo, int count) {
        ListView lv = eo.findViewById(R.id.lv);
        // The list fills after a background request, so the count is awaited rather than read
        // once.
        waitFor(() -> lv.getAdapter() != null && lv.getAdapter().getCount() == count);
        return lv;
    }

    static String row(ListView lv, int pos) {
        // getView is called directly with no convertView, so a row's text can be read without the
        // list laying itself out.
        android.view.View v = lv.getAdapter().getView(pos, null, lv);
        return ((TextView) v.findViewById(R.id.tv_time_l)).getText() + " " + ((TextView) v.findViewById(R.id.tv_title_l)).getText()
                + " " + ((TextView) v.findViewById(R.id.tv_occur_l)).getText().toString().trim();
    }

    /** Picks a date in the Start (or End) picker, as a user would. */
    static void pick(Eoocurence eo, boolean end, int y, int m, int d) {
        if (end) eo.endDate(null); else eo.startDate(null);
        DatePickerDialog dp = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePickerDialog months start at 0, so the calendar month m is lowered by one; e.g.
        // pick(eo, false, 2024, 1, 1) selects January 1.
        dp.updateDate(y, m - 1, d);
        dp.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        // waitFor(() -> true) still idles the main looper once, so the date-set callback gets to
        // run.
        waitFor(() -> true);
    }

    static String today() {
        // Same format as the seeded date_time values, so records seeded with it are dated today.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }

    /** Plays an AddOccurence screen started by eo: optional details and camera photo, save, and its result back to eo. */
    AddOccurence addOrEdit(Eoocurence eo, java.util.function.Consumer<AddOccurence> fill, String expect) {
        Intent started = shadowOf(eo).getNextStartedActivityForResult().intent;
        AddOccurence ao = Robolectric.buildActivity(AddOccurence.class, started).setup().get();
        fill.accept(ao);
        // The alert shown before saving is kept so that alertAfter waits for a newer one.
        AlertDialog before = lastAlert();
        ao.findViewById(R.id.save_but_eoccur).performClick();
        assertEquals(expect, alertAfter(before));
        press(AlertDialog.BUTTON_POSITIVE);
        // eo receives AddOccurence's result as the system would deliver it.
        shadowOf(eo).receiveResult(started, shadowOf(ao).getResultCode(), shadowOf(ao).getResultIntent());
        return ao;
    }

    @Test
    public void listAndSearch() throws Exception {
        // The server already holds one January record, which shows as row 0; the seeded one is row
        // 1.
        seed("2", "2024-01-20 10:00:00", "2");
        Eoocurence eo = open();
        // On open the screen looks for today's occurrences; there are none here, so it alerts.
        assertEquals("No occurrence recorded for today.", alertAfter(null));
        pick(eo, false, 2024, 1, 1);
        pick(eo, true, 2024, 1, 31);
        ListView lv = rows(eo, 2);
        assertEquals("01/01/2024", text(eo, R.id.tv_start_date));
        // Row 0 is the record the server already holds.
        assertEquals("15/01/2024 Patrolling Checked car park level 2.", row(lv, 0));
        // a row hands on its own photo ids only
        lv.performItemClick(null, 1, 1);
        Intent edit = shadowOf(eo).getNextStartedActivityForResult().intent;
        assertEquals(Arrays.asList("2"), edit.getStringArrayListExtra("attch_photo_ids"));
        assertEquals("2", edit.getStringExtra("e_id"));
        // One image url per stored photo.
        assertEquals(1, edit.getStringArrayListExtra("img_urls").size());
        // a second search while the first one's rows show
        eo.endDate(null);
        ((DatePickerDialog) ShadowDialog.getLatestDialog()).onClick(null, DatePickerDialog.BUTTON_POSITIVE);
        // Relaying the list out throws if its adapter's data was changed without notifying it, and
        // rows then checks the second search still shows two rows.
        layout(lv);
        rows(eo, 2);
    }

    @Test
    public void addEditRemovePhotoAndPdf() throws Exception {
        JSONObject other = seed("2", today(), "2");
        // A resolvable camera activity is registered so that the photo control finds a handler for
        // ACTION_IMAGE_CAPTURE.
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "camera";
        camera.activityInfo.name = "camera.Capture";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).mkdirs();
        Eoocurence eo = open();
        rows(eo, 1);
        eo.addOccurence(null);
        // The heading at spinner position 3 shows in the list as "Incident".
        addOrEdit(eo, ao -> {
            ((android.widget.Spinner) ao.findViewById(R.id.sp_head)).setSelection(3);
            ((EditText) ao.findViewById(R.id.ed_title)).setText("Gate 3 left open");
            ao.findViewById(R.id.img_occur).performClick();
            Intent cam = shadowOf(ao).getNextStartedActivityForResult().intent;
            // The camera's reply is a 20x20 bitmap under "data", the extra a thumbnail capture
            // returns.
            shadowOf(ao).receiveResult(cam, Activity.RESULT_OK,
                    new Intent().putExtra("data", Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888)));
            // generatePDF writes the screen as a PDF and offers it by a send intent
            ao.generatePDF(null);
            File pdf = new File(Environment.getExternalStorageDirectory(), "pdf_soms/myPdfFile.pdf");
            try {
                // A PDF file starts with the bytes %PDF; ISO-8859-1 maps each byte to one char, so
                // the check works on raw bytes.
                assertTrue(new String(Files.readAllBytes(pdf.toPath()), "ISO-8859-1").startsWith("%PDF"));
            } catch (java.io.IOException e) {
                throw new AssertionError(e);
            }
            Intent send = shadowOf(ao).getNextStartedActivity();
            assertEquals(Intent.ACTION_SEND, send.getAction());
            assertEquals(Uri.fromFile(pdf), send.getParcelableExtra(Intent.EXTRA_STREAM));
        }, "E-occurrence added successfully.");
        ListView lv = rows(eo, 2);
        assertTrue(row(lv, 1), row(lv, 1).endsWith("Incident Gate 3 left open"));
        // Index 2, because the server's own record and the seeded one come first.
        JSONObject added = server.data().getJSONArray("eoccurrences").getJSONObject(2);
        assertEquals(1, added.getJSONArray("photos").length());

        // the second row opens in edit mode with its stored photo; removing it removes that row's photo only
        lv.performItemClick(null, 1, 1);
        addOrEdit(eo, ed -> {
            assertEquals("Update", ((TextView) ed.findViewById(R.id.save_but_eoccur)).getText().toString());
            RecyclerView rv = ed.findViewById(R.id.rvContacts);
            // The stored photo loads in the background, so the row count is awaited.
            waitFor(() -> rv.getAdapter() != null && rv.getChildCount() == 1);
            rv.getChildAt(0).findViewById(R.id.del_rv).performClick();
            // OK confirms the removal dialog that the delete control opens.
            press(AlertDialog.BUTTON_POSITIVE);
            waitFor(() -> rv.getAdapter().getItemCount() == 0);
            ((EditText) ed.findViewById(R.id.ed_title)).setText("Gate 3 closed");
        }, "E-occurrence updated successfully.");
        assertEquals(0, added.getJSONArray("photos").length());
        // The other occurrence keeps its photo, so the removal touched only the edited record.
        assertEquals(1, other.getJSONArray("photos").length());
        waitFor(() -> lv.getAdapter() != null && row(lv, 1).endsWith("Incident Gate 3 closed"));
    }

    @Test
    public void editShowsEveryStoredPhotoWhenTheLastFailsToLoad() throws Exception {
        JSONObject o = seed("2", today(), "2");
        // The added photo comes last and is expected not to load; the edit list must still hold
        // two entries.
        o.getJSONArray("photos").put(new JSONObject().put("id", "3").put("photo_name", "gone.png"));
        Eoocurence eo = open();
        rows(eo, 1).performItemClick(null, 0, 0);
        AddOccurence ed = Robolectric.buildActivity(AddOccurence.class, shadowOf(eo).getNextStartedActivityForResult().intent).setup().get();
        RecyclerView rv = ed.findViewById(R.id.rvContacts);
        waitFor(() -> rv.getAdapter() != null && rv.getAdapter().getItemCount() == 2);
    }

    @Test
    public void deleteFromTodayAndSearchResults() throws Exception {
        seed("2", today(), null);
        Eoocurence eo = open();
        ListView lv = rows(eo, 1);
        // The long-click listener is called directly, with no row view.
        lv.getOnItemLongClickListener().onItemLongClick(lv, null, 0, 0);
        assertEquals("Are you sure you want to delete this occurrence ?", shadowOf(lastAlert()).getTitle().toString());
        press(AlertDialog.BUTTON_NEGATIVE);
        // Cancel leaves both records on the server.
        assertEquals(2, server.data().getJSONArray("eoccurrences").length());
        lv.getOnItemLongClickListener().onItemLongClick(lv, null, 0, 0);
        AlertDialog confirm = lastAlert();
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("No occurrence recorded for today.", alertAfter(confirm));
        assertEquals(1, server.data().getJSONArray("eoccurrences").length());
        // Once today's only row is deleted, the list's adapter is cleared rather than left empty.
        assertEquals(null, lv.getAdapter());

        pick(eo, false, 2024, 1, 1);
        pick(eo, true, 2024, 1, 31);
        rows(eo, 1).getOnItemLongClickListener().onItemLongClick(lv, null, 0, 0);
        confirm = lastAlert();
        press(AlertDialog.BUTTON_POSITIVE);
        // After the only search result is deleted the screen reports no records, and the server
        // holds none.
        assertEquals("No records found.", alertAfter(confirm));
        assertEquals(0, server.data().getJSONArray("eoccurrences").length());
    }

    @Test
    public void mistakes() throws Exception {
        Eoocurence eo = open();
        // The opening "no occurrence today" alert is awaited so that later alerts can be told
        // apart from it.
        alertAfter(null);
        // End Date before a Start Date is refused
        eo.endDate(null);
        assertEquals("Please select start date first", ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowDialog.getLatestDialog() instanceof DatePickerDialog);
        // a range with nothing in it
        pick(eo, false, 2024, 2, 1);
        AlertDialog before = lastAlert();
        pick(eo, true, 2024, 2, 28);
        assertEquals("No records found.", alertAfter(before));
        // the server's result on a failed save (no details) is shown and the screen stays
        eo.addOccurence(null);
        AddOccurence ao = Robolectric.buildActivity(AddOccurence.class, shadowOf(eo).getNextStartedActivityForResult().intent).setup().get();
        before = lastAlert();
        ao.findViewById(R.id.save_but_eoccur).performClick();
        assertEquals("Heading and details are required.", alertAfter(before));
        press(AlertDialog.BUTTON_POSITIVE);
        assertFalse(ao.isFinishing());
    }
}
