/*
 * Runs Sop, Sopdes, Mom and Momdes against the server data and plays the Sopsignature screen for
 * real: sign draws a three-point stroke on its pad, presses save or back, and hands the result to
 * the waiting caller. Acknowledgements are checked for three results the caller can get (none, an
 * unreadable image and a drawn signature), along with the alerts shown and the lists reloaded
 * afterwards. Native graphics mode lets the saved signature be decoded and its pixels compared.
 */
package com.soldanix.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.lowagie.text.pdf.PdfReader;
import com.soldanix.app.activities.IncidentReport;
import com.soldanix.app.activities.Login;
import com.soldanix.app.activities.Mom;
import com.soldanix.app.activities.Momdes;
import com.soldanix.app.activities.Sop;
import com.soldanix.app.activities.Sopdes;
import com.soldanix.app.activities.Sopsignature;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.util.Arrays;

/** SOPs, minutes of meeting and the signature screen. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SopMomTest extends AppTest {

    /** Plays the signature screen the caller started: draws a stroke and saves, or presses Back. */
    static Intent sign(Activity caller, boolean save) {
        Intent started = forResult(caller);
        assertEquals(Sopsignature.class.getName(), started.getComponent().getClassName());
        Sopsignature sig = Robolectric.buildActivity(Sopsignature.class, started).setup().get();
        View pad = ((ViewGroup) sig.findViewById(R.id.sign_area)).getChildAt(0);
        // Each row is an action and an x position with y fixed at 20, so the stroke runs from
        // (10,20) to (70,20); the check below samples (40,20) on it against (5,5) off it.
        int[][] stroke = {{MotionEvent.ACTION_DOWN, 10}, {MotionEvent.ACTION_MOVE, 40}, {MotionEvent.ACTION_UP, 70}};
        for (int[] e : stroke) pad.dispatchTouchEvent(MotionEvent.obtain(0, 0, e[0], e[1], 20, 0));
        // Save finishes with status and image; Back finishes with no result intent, so sign
        // returns null.
        sig.findViewById(save ? R.id.save_sign : R.id.back_sign).performClick();
        assertTrue(sig.isFinishing());
        int code = shadowOf(sig).getResultCode();
        Intent result = shadowOf(sig).getResultIntent();
        // Handing the code and intent to the caller's shadow runs the caller's onActivityResult,
        // as closing Sopsignature would.
        shadowOf(caller).receiveResult(started, code, result);
        return result;
    }

    /** The screen the activity started for a result (also taken off the list of started ones). */
    static Intent forResult(Activity a) {
        // Dropping the plain entry first keeps later getNextStartedActivity checks, such as the
        // IncidentReport one, from seeing this start.
        shadowOf(a).getNextStartedActivity();
        return shadowOf(a).getNextStartedActivityForResult().intent;
    }

    /**
     * Presses the newest alert's positive button, then waits with a condition that is already met.
     */
    static void ok() {
        lastAlert().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> true);
    }

    /**
     * Returns the list once an adapter is set on it, so rows can be read.
     */
    static ListView list(Activity a, int id) {
        ListView lv = a.findViewById(id);
        waitFor(() -> lv.getAdapter() != null);
        return lv;
    }

    /**
     * The shadow fires the item-click listener without a row view; the started intent is read from
     * the activity that hosts the list.
     */
    static Intent clickRow(ListView lv, int row) {
        shadowOf(lv).performItemClick(row);
        return shadowOf((Activity) lv.getContext()).getNextStartedActivity();
    }

    /**
     * id 0 means the row view is itself the TextView, as in the minutes and attendee lists; any
     * other id names a TextView inside the row.
     */
    static String row(ListView lv, int i, int id) {
        View v = lv.getAdapter().getView(i, null, lv);
        return ((android.widget.TextView) (id == 0 ? v : v.findViewById(id))).getText().toString();
    }

    @Test
    public void guardReadsAndAcknowledgesSops() {
        Sop sop = Robolectric.buildActivity(Sop.class, signIn(GUARD, GUARD_PASS)).setup().get();
        ListView lv = list(sop, R.id.listh1);
        assertEquals(3, lv.getAdapter().getCount());
        assertEquals("Fire alarm", row(lv, 1, R.id.tv_li));
        // Passing row 0's view as convertView checks that a recycled row is rebound to row 1's
        // title.
        View reused = lv.getAdapter().getView(1, lv.getAdapter().getView(0, null, lv), lv);
        assertEquals("Fire alarm", ((android.widget.TextView) reused.findViewById(R.id.tv_li)).getText().toString());
        Sopdes des = Robolectric.buildActivity(Sopdes.class, clickRow(lv, 1)).setup().get();
        assertEquals("Fire alarm", text(des, R.id.textview1_sd));
        assertEquals("Call 995, then guide people to the assembly point.", text(des, R.id.tv_details).trim());

        // Back on the signature screen: no result, so nothing is uploaded.
        AlertDialog before = lastAlert();
        sop.findViewById(R.id.ack).performClick();
        assertNull(sign(sop, false));
        assertFalse(new File(Environment.getExternalStorageDirectory(), "signRefusal.png").exists());
        waitFor(() -> true);
        // Back gave no result, so no new alert appeared: the newest one is still the one taken
        // before.
        assertEquals(before, lastAlert());

        // A signature that can't be read is reported, and nothing is sent.
        sop.findViewById(R.id.ack).performClick();
        // An empty image array is the unreadable case; before then moves on to this error alert
        // for the next check.
        shadowOf(sop).receiveResult(forResult(sop), Activity.RESULT_OK, new Intent().putExtra("status", "done").putExtra("image", new byte[0]));
        assertEquals("Something went wrong, Please try again.", alertAfter(before));
        before = lastAlert();

        sop.findViewById(R.id.ack).performClick();
        Intent result = sign(sop, true);
        assertEquals("done", result.getStringExtra("status"));
        byte[] png = result.getByteArrayExtra("image");
        // 0x89 followed by PNG are the first four bytes of every PNG file.
        assertArrayEquals(new byte[] {(byte) 0x89, 'P', 'N', 'G'}, Arrays.copyOf(png, 4));
        Bitmap drawn = BitmapFactory.decodeByteArray(png, 0, png.length);
        // The two pixels differ only if the stroke was drawn into the saved image.
        assertTrue(drawn.getPixel(40, 20) != drawn.getPixel(5, 5));
        assertEquals("You have acknowledged sop successfully.", alertAfter(before));
        assertFalse(new File(Environment.getExternalStorageDirectory(), "signRefusal.png").exists());
        ok();
        // Confirming the success alert moves the guard on to IncidentReport.
        assertEquals(IncidentReport.class.getName(), shadowOf(sop).getNextStartedActivity().getComponent().getClassName());

        // A fresh Sop, built without the sign-in intent, shows the button as Acknowledged, and
        // SOMS holds AllSopsAcknowleged true.
        Sop again = Robolectric.buildActivity(Sop.class).setup().get();
        list(again, R.id.listh1);
        assertEquals("Acknowledged", text(again, R.id.ack));
        assertTrue(app.getSharedPreferences("SOMS", 0).getBoolean("AllSopsAcknowleged", false));
    }

    @Test
    public void noSopsAndExpiredToken() throws Exception {
        signIn(GUARD, GUARD_PASS);
        // With no SOPs the server answers soplist with success 0, yet the app shows its own
        // wording; the ack button has no click listener then, so performClick returns false.
        server.data().put("sops", new JSONArray());
        Sop sop = Robolectric.buildActivity(Sop.class).setup().get();
        assertEquals("No Standard operating procedure found.", alertAfter(null));
        assertFalse(sop.findViewById(R.id.ack).performClick());

        // A token the server never issued is missing from its token map, so token-checked calls
        // reply success 2; the app shows the expiry alert, and OK returns to Login, finishes and
        // clears SOMS.
        app.getSharedPreferences("SOMS", 0).edit().putString("token", "expired").commit();
        AlertDialog before = lastAlert();
        Sop expired = Robolectric.buildActivity(Sop.class).setup().get();
        assertEquals("Token has expired, please login again.", alertAfter(before));
        ok();
        assertEquals(Login.class.getName(), shadowOf(expired).getNextStartedActivity().getComponent().getClassName());
        assertTrue(expired.isFinishing());
        assertTrue(app.getSharedPreferences("SOMS", 0).getAll().isEmpty());
    }

    @Test
    public void guardReadsEmailsAndAcknowledgesMinutes() throws Exception {
        signIn(GUARD, GUARD_PASS);
        Mom mom = Robolectric.buildActivity(Mom.class).setup().get();
        ListView lv = list(mom, R.id.listmom);
        assertEquals("Monthly site briefing", row(lv, 0, 0));
        assertEquals("Safety drill planning", row(lv, 1, 0));
        shadowOf(lv).performItemClick(0);
        Intent open = forResult(mom);
        Momdes des = Robolectric.buildActivity(Momdes.class, open).setup().get();
        assertEquals("Monthly site briefing", text(des, R.id.textview1_md));
        assertEquals("06/05/2024", text(des, R.id.tvm6));
        assertEquals("06/05/2024  11:30", text(des, R.id.tvm10));
        assertEquals("Harbour Mall control room", text(des, R.id.tvm2));
        assertEquals("martin manager", text(des, R.id.tvm12));
        assertEquals("Gary guard", text(des, R.id.tvm14));
        ListView attendees = des.findViewById(R.id.llm1), subjects = des.findViewById(R.id.llm2);
        // Attendee rows carry a number and a leading space; a subject row joins the number,
        // subject and assignee from three TextViews.
        assertEquals(" 2. sara supervisor", row(attendees, 1, 0));
        assertEquals("2.  Radio checks gary guard",
                row(subjects, 1, R.id.tv_sno) + row(subjects, 1, R.id.tv_sm) + row(subjects, 1, R.id.tv_ab));

        des.emailMom(null);
        // Emailing writes myPdfFile2.pdf under pdf_soms and sends it as application/pdf.
        File pdf = new File(Environment.getExternalStorageDirectory(), "pdf_soms/myPdfFile2.pdf");
        Intent send = shadowOf(des).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("application/pdf", send.getType());
        assertEquals(Uri.fromFile(pdf), send.getParcelableExtra(Intent.EXTRA_STREAM));
        PdfReader reader = new PdfReader(pdf.getPath());
        View screen = des.getWindow().getDecorView();
        Bitmap logo = BitmapFactory.decodeResource(des.getResources(), R.drawable.logo2);
        // Page 1 must be as tall as the decor view plus the logo2 bitmap, within one unit.
        assertEquals(screen.getHeight() + logo.getHeight(), reader.getPageSize(1).getHeight(), 1);

        AlertDialog before = lastAlert();
        des.ackMom(null);
        shadowOf(des).receiveResult(forResult(des), Activity.RESULT_OK, new Intent().putExtra("status", "done").putExtra("image", new byte[0]));
        assertEquals("Something went wrong, please try again.", alertAfter(before));
        before = lastAlert();
        des.ackMom(null);
        sign(des, true);
        assertEquals("You have acknowledged this Minute.", alertAfter(before));
        ok();
        assertTrue(des.isFinishing());
        // Feeding the result of Momdes back to Mom reloads its list; once both rows are back, the
        // first minute opens with acknowledged 1.
        shadowOf(mom).receiveResult(open, shadowOf(des).getResultCode(), shadowOf(des).getResultIntent());
        layout(lv);
        waitFor(() -> lv.getAdapter().getCount() == 2);
        shadowOf(lv).performItemClick(0);
        assertEquals("1", forResult(mom).getStringExtra("acknowledged"));
    }

    @Test
    public void acknowledgedMinuteSaysSo() {
        signIn(GUARD, GUARD_PASS);
        Mom mom = Robolectric.buildActivity(Mom.class).setup().get();
        // Row 1 is a minute the guard already acknowledged, so ackMom shows a message and starts
        // nothing.
        shadowOf(list(mom, R.id.listmom)).performItemClick(1);
        Momdes des = Robolectric.buildActivity(Momdes.class, forResult(mom)).setup().get();
        des.ackMom(null);
        assertEquals("You have already acknowledged this Minute.", alertAfter(null));
        assertNull(shadowOf(des).getNextStartedActivity());
    }
}
