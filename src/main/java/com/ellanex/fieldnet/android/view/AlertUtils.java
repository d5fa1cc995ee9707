/*
 * Static helpers that build and show alert dialogs from a given context. They cover network,
 * authentication and server-response errors, plus a confirmation dialog for changing a drip plan's
 * state. Each call creates a new dialog, shows it at once and keeps no reference to it. Error
 * dialogs are cancelable; the drip dialog is not.
 */
package com.ellanex.fieldnet.android.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;

import com.ellanex.fieldnet.android.R;
import com.ellanex.fieldnet.android.app.equipment.DripControllDashboardFragment;
import com.ellanex.fieldnet.android.operation.Response;

public class AlertUtils {
	
	public AlertUtils(){}
	
	public static void showNotConnectedAlert(Context mContext){
		AlertDialog alert = new AlertDialog.Builder(mContext).create();
		alert.setMessage(mContext.getString(R.string.network_not_available));
		alert.setCancelable(true);
		alert.show();	
	}
	
	
	public static void showNotAuthenticatedAlert(Context mContext){
		AlertDialog alert = new AlertDialog.Builder(mContext).create();
		alert.setMessage(mContext.getString(R.string.authentication_error_message));
		alert.setCancelable(true);
		alert.show();
	}
	
	public static void showResponseErrorMessage(Response response, String defaultMessage, Context mContext){
		// The last error string of the response is shown, and defaultMessage is used when the
		// response is null or its error array is null or empty. Example: errors {"timeout",
		// "denied"} shows "denied".
		String msg = (response == null || response.getErrors() == null || response.getErrors().length <= 0) ? defaultMessage : response.getErrors()[response.getErrors().length - 1];
		
		AlertDialog alert = new AlertDialog.Builder(mContext).create();
		alert.setMessage(msg);
		alert.setCancelable(true);
		alert.show();
	}
	
	public static void showErrorMessage(String msg, Context mContext){
		AlertDialog alert = new AlertDialog.Builder(mContext).create();
		alert.setMessage(msg);
		alert.setCancelable(true);
		alert.show();
	}
	
	/**
	 * Works like the untitled overload, but adds an optional title.
	 */
	public static void showResponseErrorMessage(Response response, String defaultMessage, String title, Context mContext){
		String msg = (response == null || response.getErrors() == null || response.getErrors().length <= 0) ? defaultMessage : response.getErrors()[response.getErrors().length - 1];
		
		AlertDialog alert = new AlertDialog.Builder(mContext).create();
		// A null title leaves the dialog without a title instead of setting one.
		if(title != null)
			alert.setTitle(title);
		alert.setMessage(msg);
		alert.setCancelable(true);
		alert.show();
	}
	
	public static void showErrorMessage(String title, String msg, Context mContext){
		AlertDialog alert = new AlertDialog.Builder(mContext).create();
		alert.setTitle(title);
		alert.setMessage(msg);
		alert.setCancelable(true);
		alert.show();
	}
	
	/**
	 * state picks the strings: 0 is stop, 1 is run and 2 is pause. Any other value leaves title
	 * and message null. The same state value is passed back to whichever callback fires.
	 */
	public static void showDripDialog(final int state, Context mContext, final DripControllDashboardFragment.IDripDialog dripDialog){
		String strTitle = null, strMsg = null;
		Resources res = mContext.getResources();
		switch(state){
			case 0:{ // Stop
				strTitle = res.getString(R.string.stop_plan);
				strMsg = res.getString(R.string.stop_plan_msg);
				break;
			}
			case 1:{ // Run
				strTitle = res.getString(R.string.run_plan);
				strMsg = res.getString(R.string.run_plan_msg);
				break;
			}
			case 2:{ // Pause
				strTitle = res.getString(R.string.pause_plan);
				strMsg = res.getString(R.string.pause_plan_msg);
				break;
			}
		}
		
		AlertDialog.Builder alert = new AlertDialog.Builder(mContext);
		alert.setTitle(strTitle);
		alert.setMessage(strMsg);
		// The dialog can't be dismissed with back, so one of the two buttons, and so one callback,
		// always ends it.
		alert.setCancelable(false);
		// The confirm button reuses the title text as its label, e.g. the run plan string for
		// state 1.
		alert.setPositiveButton(strTitle, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface arg0, int arg1) {
				dripDialog.onSuccess(state);
			}
		});
		alert.setNegativeButton(res.getString(R.string.cancel), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dripDialog.onCancel(state);
			}
		});
		alert.show();
	}
	
}
