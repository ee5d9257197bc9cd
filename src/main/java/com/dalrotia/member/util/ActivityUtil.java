/*
 * Static helpers for the member screens: a confirmation dialog that restarts a package, simple
 * alert dialogs built from a string or a resource ID, and a check for blank input fields.
 */
package com.dalrotia.member.util;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.EditText;

import com.dalrotia.system.backup.R;

public class ActivityUtil {

    /**
     * The dialog cannot be dismissed by the back key; OK asks ActivityManager to restart
     * packageName, and Cancel only closes the dialog.
     */
    public static void closeAllApp(final Context context, final String packageName) {
        AlertDialog dialog = new android.app.AlertDialog.Builder(context).setIcon(
                R.drawable.main_operation).setTitle(R.string.member_alert_dialog_title).setMessage(context.getResources().getString(R.string.member_login_out))
                .setPositiveButton(R.string.member_dialog_button_ok, new android.content.DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {

                        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
                        am.restartPackage(packageName);
                    }
                }).setNegativeButton(R.string.member_dialog_button_cancel, new android.content.DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
            }
        }).setCancelable(false).create();
        dialog.show();
    }

    /**
     * Resolves the resource ID to text and delegates, so both overloads show the same dialog.
     */
    public static void alert(Context ctx, int strResId) {
        alert(ctx, ctx.getString(strResId));
    }

    public static void alert(Context ctx, String msg) {
        // The null listener means OK just closes the dialog.
        new AlertDialog.Builder(ctx)
                .setIcon(R.drawable.alert_dialog_icon)
                .setTitle(R.string.member_alert_dialog_title)
                .setMessage(msg)
                .setPositiveButton(R.string.member_dialog_button_ok, null).create().show();
    }
    
    
	/**
	 * 当有一个homedit 内容为空时 返还为true;
	 */
	public static boolean isEmpty(EditText... editTextes) {
		// Returns true at the first blank field, e.g. "  " trims to ""; called with no arguments,
		// the loop never runs and the result is false.
		for (EditText et : editTextes) {
			if (et.getText() == null) {
				return true;
			} else {
				String result= et.getText().toString().trim();
			
				if (result.equals("")) {
					return true;
				}
			}
		}
		return false;
	}
}
