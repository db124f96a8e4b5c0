/*
 * Drives the Login activity against the server data: a guard's sign-in, the phone-state permission
 * request and four refused sign-ins, each checked by the screen it starts, what it writes to the
 * SOMS preferences and the alert it shows.
 */
package com.soldanix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;

import com.soldanix.app.PushNotifications.NotificationMainClass;
import com.soldanix.app.activities.Eoocurence;
import com.soldanix.app.activities.Login;
import com.soldanix.app.activities.Sop;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;

import java.util.Arrays;

public class LoginTest extends AppTest {
    @Test
    public void guardSignsInToSopsThenToEoccurrences() throws Exception {
        Intent next = signIn(GUARD, GUARD_PASS);
        assertEquals(Sop.class.getName(), next.getComponent().getClassName());
        SharedPreferences soms = app.getSharedPreferences("SOMS", 0);
        assertEquals("3", soms.getString("user_id", null));
        assertEquals("1", soms.getString("company_id", null));
        assertEquals("Gary guard", soms.getString("username", null));
        assertFalse(soms.getString("token", "").isEmpty());
        // getRegistrationId gives the device token the app holds; sign-in must have sent that same
        // value, which the server's authenticate keeps as device_token on the third users entry.
        String token = new NotificationMainClass().getRegistrationId(app);
        assertFalse(token.isEmpty());
        assertEquals(token, server.data().getJSONArray("users").getJSONObject(2).getString("device_token"));

        JSONArray sops = server.data().getJSONArray("sops");
        // Marking every SOP as acknowledged by user 3 changes where sign-in leads: the same guard
        // now reaches Eoocurence rather than Sop.
        for (int i = 0; i < sops.length(); i++) sops.getJSONObject(i).put("acknowledged_by", new JSONArray().put("3"));
        assertEquals(Eoocurence.class.getName(), signIn(GUARD, GUARD_PASS).getComponent().getClassName());

        // A fresh Login offers the email of the earlier sign-in as the first suggestion of the
        // email field.
        Login login = Robolectric.buildActivity(Login.class).setup().get();
        AutoCompleteTextView email = login.findViewById(R.id.userid);
        assertEquals(GUARD, email.getAdapter().getItem(0));
    }

    @Test
    public void signInAsksForPhoneStateAndWorksWhenRefused() {
        // With READ_PHONE_STATE denied, setting up Login asks for it; the denial is answered by
        // hand through onRequestPermissionsResult, as no system dialog runs here.
        shadowOf(app).denyPermissions(Manifest.permission.READ_PHONE_STATE);
        Login login = Robolectric.buildActivity(Login.class).setup().get();
        PermissionsRequest asked = shadowOf(login).getLastRequestedPermission();
        assertEquals(Manifest.permission.READ_PHONE_STATE, asked.requestedPermissions[0]);
        int[] denied = new int[asked.requestedPermissions.length];
        Arrays.fill(denied, PackageManager.PERMISSION_DENIED);
        login.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, denied);
        ((EditText) login.findViewById(R.id.userid)).setText(GUARD);
        ((EditText) login.findViewById(R.id.password)).setText(GUARD_PASS);
        login.login(null);
        waitFor(login::isFinishing);
    }

    @Test
    public void refusedSignIns() {
        // The short password is refused by the app's own check and the wrong one by the server;
        // authenticate has no role or activation message, so the app shows the last two after
        // reading the reply.
        assertNull(signIn(GUARD, "guard"));
        assertEquals("Password must be atleast 6 characters long!!!", shadowMessage());
        assertNull(signIn(GUARD, "wrong-password"));
        assertEquals("Invalid email or password.", shadowMessage());
        assertNull(signIn("supervisor@example.com", "super123"));
        assertEquals("You are not allowed to login in this app.", shadowMessage());
        assertNull(signIn("inactive@example.com", "guard123"));
        assertEquals("Your account is not activated.", shadowMessage());
        // None of the refused attempts leaves a token in SOMS.
        assertTrue(app.getSharedPreferences("SOMS", 0).getString("token", "").isEmpty());
    }

    private static String shadowMessage() {
        return org.robolectric.Shadows.shadowOf(lastAlert()).getMessage().toString();
    }
}
