/*
 * Starts a protection request for one drip-controller device, then asks the server for feedback on
 * the resulting function. main sends the equipment id to equipment/drip-tpp and reads function_id
 * from the reply. requestFeedback then queues a second network operation that sends the id and
 * function id to equipment/feedback. On success it asks the dashboard fragment to poll. On any
 * failure it hands UI work to the main queue: the login page for an authentication error,
 * otherwise an error dialog that also resets the fragment's button flag.
 */
package com.ellanex.fieldnet.android.operation.net;

import android.app.Activity;
import android.content.res.Resources;
import android.util.Log;

import com.pelsarix.android.os.Operation;
import com.pelsarix.android.os.OperationException;
import com.pelsarix.android.os.OperationQueue;
import com.ellanex.fieldnet.android.AndroidUtils;
import com.ellanex.fieldnet.android.R;
import com.ellanex.fieldnet.android.app.equipment.DripControllDashboardFragment;
import com.ellanex.fieldnet.android.operation.Connection;
import com.ellanex.fieldnet.android.operation.MessagingException;
import com.ellanex.fieldnet.android.operation.Response;
import com.ellanex.fieldnet.android.view.AlertUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class TempProtectionOperation extends Operation {

	private final long equipmentId;
	private DripControllDashboardFragment dashboardFragment;

	public TempProtectionOperation(long equipmentId, Activity context, DripControllDashboardFragment dashboardFragment) {
		super(context);

		this.equipmentId = equipmentId;
		this.dashboardFragment = dashboardFragment;
	}

	@Override
	public void main() throws OperationException {
		Map<String, Object> nameValuePairs = new HashMap<String, Object>();

		// Sent as a long here, while the feedback request sends the id as a string.
		nameValuePairs.put("id", equipmentId);

		try {
			Response response = Connection.get("equipment/drip-tpp",nameValuePairs, getContext());
			if (response != null && response.isSuccess()) {

				// parse out the function id
				long functionId = ((JSONObject) response.getData()).getLong("function_id");

				requestFeedback(equipmentId, functionId, getContext());
			} else {
				// Failure path: this operation cancels itself, and the outcome is shown from the
				// main queue. An authentication error opens the login page; any other failure,
				// including a null response, gets the error dialog.
				cancel();
				OperationQueue.getMainQueue().addOperation(new Operation(getContext()) {
					@Override
					public void main() throws OperationException {
						if (response != null && response.isAuthenticationError()) {
							AndroidUtils.getInstance().showLoginPage(true, getContext());
						} else {
							showErrorDialog(response);
						}
					}

				});
			}
		} catch (MessagingException e) {
			// Network failures propagate as OperationException, and no dialog is queued for them
			// here.
			throw new OperationException(e);
		} catch (JSONException e) {
			// A reply without a numeric function_id ends up here; it is only printed, so no
			// feedback request and no error dialog follow.
			e.printStackTrace();
		}
	}

	public void requestFeedback(final long equipmentId, final long functionId, Activity context) {
		// When messages cannot be sent, nothing is queued, and the dashboard gets neither a poll
		// nor an error.
		if (Connection.canSendMessages(context)) {
			Operation feedbackOperation = new Operation(context) {

				@Override
				public void main() throws OperationException {
					try {
						Map<String, Object> nameValuePairs = new HashMap<String, Object>();
						// Both values are sent as strings; for example, id 42 and function 7 go as
						// "42" and "7".
						nameValuePairs.put("id", String.valueOf(equipmentId));
						nameValuePairs.put("function_id", String.valueOf(functionId));
						Response response = Connection.get("equipment/feedback", nameValuePairs, getContext());

						if (response != null && response.isSuccess()) {
							OperationQueue.getMainQueue().addOperation(new Operation(getContext()) {
								@Override
								public void main() throws OperationException {
									// Success calls pollRequested on the fragment held by the
									// outer operation, so the fragment must still be usable when
									// this runs.
									dashboardFragment.pollRequested();
								}
							});

						} else {
							cancel();
							OperationQueue.getMainQueue().addOperation(new Operation(getContext()) {
								@Override
								public void main() throws OperationException {
									if (response != null && response.isAuthenticationError()) {
										AndroidUtils.getInstance().showLoginPage(true, getContext());
									} else {
										showErrorDialog(response);
									}
								}

							});

						}
					} catch (MessagingException e) {
						Log.e(getClass().getName(), "Exception during feedback request: " + e.getMessage(), e);
						throw new OperationException(e);
					}
				}

				// Empty override, so this operation does nothing in its finish step.
				@Override
				public void finish() {
				}
			};
			OperationQueue.getNetworkQueue().addOperation(feedbackOperation);

		}
	}

	private void showErrorDialog(Response response)
	{
		// The fragment's button-click flag is set back to true before the alert is shown.
		dashboardFragment.setButtonClick(true);
		Resources res = getContext().getResources();
		// Line breaks in the menu title are turned into spaces for the dialog title.
		String titleRTPC = (res.getString(R.string.menu_rtpp)).replace("\n", " ");
		AlertUtils.showResponseErrorMessage(response,res.getString(R.string.there_was_an_error_saving_device_params),titleRTPC, getContext());
	}

}
