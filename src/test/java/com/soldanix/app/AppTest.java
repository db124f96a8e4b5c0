package com.soldanix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.soldanix.app.activities.Login;
import com.soldanix.app.activities.Sopsignature;
import com.soldanix.stubserver.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.function.BooleanSupplier;

/** Points the app at a fresh server stand-in for each test; helpers to drive screens as a user. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    public static final String GUARD = "guard@example.com", GUARD_PASS = "guard123";
    static final int PORT;

    static {
        if (System.getProperty("soms.base_url") == null) {
            try (ServerSocket s = new ServerSocket(0)) {
                System.setProperty("soms.base_url", "http://127.0.0.1:" + s.getLocalPort() + "/");
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
        PORT = java.net.URI.create(System.getProperty("soms.base_url")).getPort();
    }

    protected StubServer server;
    protected Application app;

    @Before
    public void phone() throws IOException {
        server = StubServer.start(PORT);
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.INTERNET,
                Manifest.permission.WAKE_LOCK, Manifest.permission.CAMERA, Manifest.permission.READ_CALENDAR);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Lets the app's background requests finish and their results reach the screen. */
    public static void waitFor(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 15000;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        } while (System.currentTimeMillis() < end);
        assertTrue("timed out", done.getAsBoolean());
    }

    /** The newest alert shown (progress dialogs and date pickers left out), or null. */
    public static AlertDialog lastAlert() {
        AlertDialog last = null;
        for (Dialog d : ShadowDialog.getShownDialogs())
            if (d instanceof AlertDialog && !(d instanceof ProgressDialog) && !(d instanceof DatePickerDialog)) last = (AlertDialog) d;
        return last;
    }

    /** Presses a button of the newest alert and lets the looper run. */
    public static void press(int button) {
        lastAlert().getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for an alert newer than {@code before} and returns its message. */
    public static String alertAfter(AlertDialog before) {
        waitFor(() -> lastAlert() != null && lastAlert() != before);
        return shadowOf(lastAlert()).getMessage().toString();
    }

    /** Signs in through Login as a user would and returns the intent of the screen it opens. */
    public Intent signIn(String email, String password) {
        Login login = Robolectric.buildActivity(Login.class).setup().get();
        ((EditText) login.findViewById(R.id.userid)).setText(email);
        ((EditText) login.findViewById(R.id.password)).setText(password);
        AlertDialog before = lastAlert();
        login.login(null);
        waitFor(() -> login.isFinishing() || lastAlert() != before);
        return shadowOf(login).getNextStartedActivity();
    }

    /** Opens the screen that an intent names, as the system would. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T open(Intent intent) throws Exception {
        return (T) Robolectric.buildActivity((Class<T>) Class.forName(intent.getComponent().getClassName()), intent).setup().get();
    }

    /** Plays the signature screen that {@code a} opened: saves a signature and hands it back. */
    public static void sign(Activity a) {
        IntentForResult req = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(Sopsignature.class.getName(), req.intent.getComponent().getClassName());
        Sopsignature s = Robolectric.buildActivity(Sopsignature.class, req.intent).setup().get();
        s.saveSign(null);
        shadowOf(a).receiveResult(req.intent, shadowOf(s).getResultCode(), shadowOf(s).getResultIntent());
    }

    /** Lays a list out again as a first touch of the screen does; a list changed without notice throws. */
    public static void layout(android.widget.AbsListView list) {
        list.onTouchModeChanged(true);
    }

    public static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }
}
