/*
 * Uses the drawer helpers from MenuLeaveTest to reach the guard's training refusals and profile.
 * The refusal test answers the signature screen with a ready-made PNG, then follows the
 * acknowledgement from the alert into the server's refusals data and back into the list. The
 * profile tests check the shown details and photo, and the change-password dialog against the
 * password the server keeps.
 */
package com.soldanix.app;

import static com.soldanix.app.MenuLeaveTest.says;
import static com.soldanix.app.MenuLeaveTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.soldanix.app.activities.Profile;
import com.soldanix.app.activities.Sopsignature;
import com.soldanix.app.activities.TrainingRefusal;

import org.json.JSONObject;
import org.junit.Test;

import java.io.File;
import java.util.Base64;

/** Training refusals and profile. */
public class RefusalProfileTest extends AppTest {
    /**
     * PNG bytes handed back as the signature image in place of a real signing screen.
     */
    static final byte[] PNG = Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNkYPhfDwAChwGA60e6kgAAAABJRU5ErkJggg==");

    /** The refusal list, opened from the drawer of the first screen, once its rows are in. */
    private Activity refusals() throws Exception {
        // Drawer position 9 opens RefusalList, and 11 below opens Profile, as in MenuLeaveTest's
        // table.
        Activity list = open(tap(open(signIn(GUARD, GUARD_PASS)), R.id.drawer_list_ir, 9));
        waitFor(() -> ((ListView) list.findViewById(R.id.listref)).getAdapter() != null);
        return list;
    }

    @Test
    public void refusalIsAcknowledgedBySignature() throws Exception {
        Activity list = refusals();
        ListView rows = list.findViewById(R.id.listref);
        assertEquals("Refusal2", rows.getAdapter().getItem(1));
        Intent row = tap(list, R.id.listref, 0);
        TrainingRefusal refusal = (TrainingRefusal) open(row);
        // The refusal's date is shown as dd/MM/yyyy with two spaces before the time.
        assertEquals("12/03/2024  09:00", text(refusal, R.id.tv_ref_date));

        refusal.ackRefusal(null);
        // Acknowledging starts Sopsignature for a result; the test skips that screen and delivers
        // RESULT_OK with status done and the PNG, which the refusal uploads as its signature.
        Intent sign = shadowOf(refusal).getNextStartedActivityForResult().intent;
        assertEquals(Sopsignature.class.getName(), sign.getComponent().getClassName());
        AlertDialog before = lastAlert();
        shadowOf(refusal).receiveResult(sign, Activity.RESULT_OK, new Intent().putExtra("status", "done").putExtra("image", PNG));
        assertEquals("You have acknowledged this training refusal.", alertAfter(before));
        press(AlertDialog.BUTTON_POSITIVE);
        assertTrue(refusal.isFinishing());
        JSONObject stored = server.data().getJSONArray("refusals").getJSONObject(0);
        assertEquals(1, stored.getInt("acknowledge"));
        assertFalse(stored.getString("signature").isEmpty());
        // No signRefusal.png is left on external storage once the upload is done.
        assertFalse(new File(Environment.getExternalStorageDirectory(), "signRefusal.png").exists());

        // Passing the refusal's own result code and intent back to the list makes it reload; once
        // both rows are back, row 0 opens with ack 1.
        shadowOf(list).receiveResult(row, shadowOf(refusal).getResultCode(), shadowOf(refusal).getResultIntent());
        layout(rows);
        waitFor(() -> rows.getAdapter().getCount() == 2);
        assertEquals("1", tap(list, R.id.listref, 0).getStringExtra("ack"));
    }

    @Test
    public void acknowledgedRefusalSaysSo() throws Exception {
        // Row 1 is a refusal the data already marks as acknowledged.
        TrainingRefusal refusal = (TrainingRefusal) open(tap(refusals(), R.id.listref, 1));
        assertEquals("You have already acknowledged this training refusal.", says(() -> refusal.ackRefusal(null)));
    }

    /** The profile, opened from the drawer of the first screen, once its photo is in. */
    private Profile profile() throws Exception {
        Profile p = (Profile) open(tap(open(signIn(GUARD, GUARD_PASS)), R.id.drawer_list_ir, 11));
        waitFor(() -> app.getSharedPreferences("SOMS", 0).contains("Pimagepath"));
        return p;
    }

    /** Fills the change-password dialog and saves it; returns that dialog. */
    private static AlertDialog changePassword(Profile p, String old, String pw) {
        // changePassword(null) opens the dialog whose three fields are then filled; the new
        // password is typed twice so the confirmation matches it.
        p.changePassword(null);
        AlertDialog d = lastAlert();
        ((EditText) d.findViewById(R.id.ed_old_pass)).setText(old);
        ((EditText) d.findViewById(R.id.ed_new_pass)).setText(pw);
        ((EditText) d.findViewById(R.id.ed_conf_pass)).setText(pw);
        press(AlertDialog.BUTTON_POSITIVE);
        return d;
    }

    @Test
    public void profileShowsDetailsAndPhotoAndChangesPassword() throws Exception {
        Profile p = profile();
        assertEquals("Gary guard", text(p, R.id.off_name));
        assertEquals(GUARD, text(p, R.id.txtEmail));
        assertEquals("S1000003C", text(p, R.id.val_nric_p));
        assertEquals("Harbour Mall", text(p, R.id.val_site_p));
        // the stored 1x1 photo, in place of the larger no_image placeholder
        assertEquals(1, ((BitmapDrawable) ((ImageView) p.findViewById(R.id.img_profile)).getDrawable()).getBitmap().getWidth());

        assertEquals("Password changed successfully.", alertAfter(changePassword(p, GUARD_PASS, "newpass1")));
        // After the change, sign-in fails with the old password and works with the new one.
        assertNull(signIn(GUARD, GUARD_PASS));
        assertNotNull(signIn(GUARD, "newpass1"));
    }

    @Test
    public void badPasswordChangesAreRefused() throws Exception {
        Profile p = profile();
        // A five-letter password is refused by the app, with the reason in the dialog's title
        // rather than its message.
        changePassword(p, GUARD_PASS, "short");
        assertEquals("Password must be atleast 6 characters long!!", shadowOf(lastAlert()).getTitle().toString());
        // A wrong old password also gets an alert; in both cases the server still holds the
        // original password.
        alertAfter(changePassword(p, "wrongold", "newpass1"));
        assertEquals(GUARD_PASS, server.data().getJSONArray("users").getJSONObject(2).getString("password"));
    }
}
