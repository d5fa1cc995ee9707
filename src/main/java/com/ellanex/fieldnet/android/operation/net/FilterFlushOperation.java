/*
 * Starts a drip filter flush for one equipment, then requests feedback for it and reports back to
 * a DripControllDashboardFragment. main calls equipment/drip-flush, reads the function_id from the
 * reply and passes it to requestFeedback. requestFeedback queues a second operation on the network
 * queue that calls equipment/feedback with that id and function. If feedback succeeds, an
 * operation on the main queue tells the fragment to poll. If either request fails, the operation
 * is cancelled and the main queue shows the login page for a 401, or else an error dialog that
 * also re-enables the fragment's button.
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

public class FilterFlushOperation extends Operation {

    private final long equipmentId;
    /**
     * Used from main-queue operations to start polling and to re-enable its button after an error.
     */
    private DripControllDashboardFragment dashboardFragment;

    public FilterFlushOperation(long equipmentId, Activity context, DripControllDashboardFragment dashboardFragment) {
        super(context);

        this.equipmentId = equipmentId;
        this.dashboardFragment = dashboardFragment;
    }

    @Override
    public void main() throws OperationException {
        Map<String, Object> paramsFlush = new HashMap<String, Object>();
        paramsFlush.put("id", equipmentId);

        JSONObject data;
        // Declared final so the anonymous main-queue operation below can read it.
        final Response response;

        try {
            response = Connection.get("equipment/drip-flush", paramsFlush, getContext());
            if (response != null && response.isSuccess()) {
                data = (JSONObject) response.getData();
                long functionId = data.getLong("function_id");
                requestFeedback(equipmentId, functionId, getContext());
            } else {
                cancel();
                OperationQueue.getMainQueue().addOperation(
                        new Operation(getContext()) {
                            @Override
                            public void main() throws OperationException {
                                if (response != null && response.isAuthenticationError()) {
                                    AndroidUtils.getInstance().showLoginPage(true, getContext());
                                } else {
                                    FilterFlushOperation.this.showErrorDialog(response);
                                }

                            }
                        });

            }



        } catch (MessagingException e) {
            throw new OperationException(e);
        } catch (JSONException e1) {
            e1.printStackTrace();
        }


    }

    /**
     * Does nothing when Connection.canSendMessages returns false, so neither polling nor an error
     * dialog follows. The ids are sent as strings here, while main sends the id as a boxed long.
     */
    public void requestFeedback(final long equipmentId, final long functionId, Activity context) {
        if (Connection.canSendMessages(context)) {

            final Operation feedbackOperation = new Operation(context) {

                @Override
                public void main() throws OperationException {
                    try {
                        Map<String, Object> parameters = new HashMap<String, Object>();
                        parameters.put("id", String.valueOf(equipmentId));
                        parameters.put("function_id", String.valueOf(functionId));
                        final Response response = Connection.get("equipment/feedback", parameters, getContext());

                        if (response != null && response.isSuccess()) {
                            OperationQueue.getMainQueue().addOperation(
                                    new Operation(getContext()) {
                                        @Override
                                        public void main() throws OperationException {
                                            dashboardFragment.pollRequested();
                                        }
                                    });
                        } else {
                            cancel();
                            OperationQueue.getMainQueue().addOperation(
                                    new Operation(getContext()) {
                                        @Override
                                        public void main() throws OperationException {
                                            if (response != null && response.isAuthenticationError()) {
                                                AndroidUtils.getInstance().showLoginPage(true, getContext());
                                            } else {
                                                FilterFlushOperation.this.showErrorDialog(response);
                                            }
                                        }
                                    });


                        }

                    } catch (MessagingException e) {
                        Log.e(getClass().getName(), "Exception during feedback request: " + e.getMessage(), e);
                        throw new OperationException(e);
                    }
                }

                // Overrides finish with an empty body for this feedback operation only.
                @Override
                public void finish() {
                }

            };

            OperationQueue.getNetworkQueue().addOperation(feedbackOperation);
        }
    }

    /**
     * Called from main-queue operations. It re-enables the fragment's button before the alert, and
     * the resource strings come from this operation's context.
     */
    private void showErrorDialog(Response response) {
        dashboardFragment.setButtonClick(true);
        Resources res = getContext().getResources();
        AlertUtils.showResponseErrorMessage(
                response,
                res.getString(R.string.there_was_an_error_saving_device_params),
                res.getString(R.string.menu_rff),
                getContext());
    }
}
