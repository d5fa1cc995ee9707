package com.ellanex.fieldnet.android.model;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.pelsarix.android.os.Operation;
import com.pelsarix.android.os.OperationException;
import com.pelsarix.android.os.OperationQueue;
import com.ellanex.fieldnet.android.JSONUtils;
import com.ellanex.fieldnet.android.R;

import org.json.JSONException;
import org.json.JSONObject;

public class ApiStatus {
	/**
	 * Created eagerly, so getInstance never returns null and every caller shares this one object.
	 */
	private static final ApiStatus INSTANCE = new ApiStatus();

	public static final int STATUS_OK = 0;
	public static final int STATUS_UPDATE_AVAILABLE = 1;
	public static final int STATUS_UNSUPPORTED = 2;

	public static ApiStatus getInstance() {
		return INSTANCE;
	}
	
	private int status;
	private String message;
	private boolean hasGottenResponse;

	/**
	 * Prompt the user about the reponse we got from the server
	 *
	 * @param activity
	 */
	public void prompt(final Activity activity) {
		// Posted to the main operation queue, so the dialog is built and shown there rather than
		// on the caller's thread.
		OperationQueue.getMainQueue().addOperation(new Operation(activity) {
			
			@Override
			public void main() throws OperationException {
				AlertDialog alert = new AlertDialog.Builder(getContext()).create();
				alert.setTitle(activity.getString(R.string.update_available));
				alert.setMessage(message);
				alert.setCancelable(true);
				// The positive button opens the market listing for this app's package.
				alert.setButton(AlertDialog.BUTTON_POSITIVE, activity.getString(R.string.update_now), new DialogInterface.OnClickListener() {
				    public void onClick(DialogInterface dialog, int which) {
				        dialog.cancel();
						Intent intent = new Intent(Intent.ACTION_VIEW);
						intent.setData(Uri.parse("market://details?id=com.ellanex.fieldnet.android"));
				        getContext().startActivity(intent);
				    }
				});
				// Only an optional update gets a later button. For STATUS_UNSUPPORTED the user can
				// only update or cancel the dialog.
				if (status == STATUS_UPDATE_AVAILABLE) {
					alert.setButton(AlertDialog.BUTTON_NEGATIVE, activity.getString(R.string.update_later), new DialogInterface.OnClickListener() {
					    public void onClick(DialogInterface dialog, int which) {
					        dialog.cancel();
					    }
					});
				}
				alert.show();
			}
		});
	}

	/**
	 * Has this device check againts the server
	 *
	 *
	 * @return true is it has previously gotten a response, else false.
	 */
	public boolean hasGottenResponse() {
		return hasGottenResponse;
	}
	
	/**
	 * Are we status active
	 *
	 * @return true if active, else false.
	 */
	public boolean isActive() {
		// True until the server has answered. After that, only STATUS_UNSUPPORTED makes it false.
		return !hasGottenResponse || status != STATUS_UNSUPPORTED;
	}
	
	/**
	 * Get the current status.
	 *
	 *
	 * @return Status (STATUS_OK, STATUS_UPDATE_AVAILABLE or STATUS_UNSUPPORTED)
	 */
	public int getStatus() {
		return status;
	}
	
	/**
	 * Enter the JSON response from teh server.
	 *
	 * @param response JSON
	 * @throws JSONException
	 */
	public void setResponse(JSONObject response) throws JSONException {
		status = JSONUtils.getInt(response, "clientStatus");
		message = JSONUtils.getString(response, "clientStatusMessage");
		// Set last. If either read throws, the flag keeps its previous value.
		hasGottenResponse = true;
	}
}
