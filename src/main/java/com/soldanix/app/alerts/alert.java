/*
 * Static helpers that show dialogs made by one shared builder: AlertDialogTheme, an optional title
 * and no cancelling, so a dialog is left only through its buttons. The OK actions differ in what
 * follows the dismissal: nothing, finishing the calling activity, starting a given intent, or
 * clearing the "SOMS" preferences before starting it. Helpers that finish the caller need ctx to
 * be an Activity.
 */
package com.soldanix.app.alerts;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.ContextThemeWrapper;

import com.soldanix.app.R;

public class alert {

    private static AlertDialog.Builder builder(Context ctx, String title, String msg) {
        AlertDialog.Builder b = new AlertDialog.Builder(new ContextThemeWrapper(ctx, R.style.AlertDialogTheme));
        if (title != null) {
            b.setTitle(title);
        }
        b.setMessage(msg);
        // Back and outside taps cannot dismiss the dialog, so a caller can rely on the button
        // action running.
        b.setCancelable(false);
        return b;
    }

    private static void clearPrefs(Context ctx) {
        // commit writes synchronously, so the cleared session is saved before the next screen
        // starts reading it.
        ctx.getSharedPreferences("SOMS", Context.MODE_PRIVATE).edit().clear().commit();
    }

    public static void show_ok_only_no_task(Context ctx, String title, String msg) {
        builder(ctx, title, msg).setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        }).show();
    }

    public static void show_ok_only_close_current(final Context ctx, String title, String msg) {
        builder(ctx, title, msg).setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                ((Activity) ctx).finish();
            }
        }).show();
    }

    public static void show_ok_go_specific(final Context ctx, String title, String msg, final Intent intent) {
        builder(ctx, title, msg).setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                ctx.startActivity(intent);
            }
        }).show();
    }

    // token expired: clear the session, go to the given screen and close this one
    public static void show_ok_go_specific_with_clear_prefs(final Context ctx, String title, String msg, final Intent intent) {
        builder(ctx, title, msg).setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // Preferences are cleared before the intent starts, so the next screen finds no
                // old token.
                clearPrefs(ctx);
                ctx.startActivity(intent);
                ((Activity) ctx).finish();
            }
        }).show();
    }

    public static void show_ok_cancel_go_specific_clear_pref(final Context ctx, String title, String msg, final Intent intent) {
        builder(ctx, title, msg).setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                clearPrefs(ctx);
                // NEW_TASK with CLEAR_TASK starts the intent in a fresh task with every earlier
                // activity of that task removed, so Back cannot return to screens of the old
                // session.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                ctx.startActivity(intent);
            }
        }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Cancel only dismisses; the session and the current screen stay as they are.
                dialog.dismiss();
            }
        }).show();
    }
}
