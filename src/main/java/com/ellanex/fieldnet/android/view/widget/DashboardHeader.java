/*
 * Builds a horizontal header from three parts: a ConnectionView, a text showing either the last
 * update time or a poll failure, and a poll button with a spinning image over it. A button click
 * only calls PollListener.pollRequested. The network work starts in pollEquipment, which sends
 * equipment/poll on the network queue and on success hands the returned function id to
 * requestFeedback. requestFeedback asks equipment/feedback every 5 seconds, up to 10 times, until
 * it reports complete. Results are posted to the main queue, which stops the spinner and tells the
 * listener. isPolling and the two operation fields are shared by code running on both queues.
 */
package com.ellanex.fieldnet.android.view.widget;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelsarix.android.os.Operation;
import com.pelsarix.android.os.OperationException;
import com.pelsarix.android.os.OperationQueue;
import com.ellanex.fieldnet.android.AndroidUtils;
import com.ellanex.fieldnet.android.R;
import com.ellanex.fieldnet.android.model.equipment.Equipment;
import com.ellanex.fieldnet.android.operation.Connection;
import com.ellanex.fieldnet.android.operation.MessagingException;
import com.ellanex.fieldnet.android.operation.Response;
import com.ellanex.fieldnet.android.view.AlertUtils;
import com.ellanex.fieldnet.android.view.Theme;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Dashboard header showing the connection status, the last update time and a poll button.
 */
public class DashboardHeader extends LinearLayout {

    /**
     * Field initialisers run after the super constructor, so getContext() is already set when
     * these children are created; init only adds them.
     */
    private final ConnectionView connectionView = new ConnectionView(getContext());
    private final TextView lastUpdatedView = new TextView(getContext());
    private final Button pollButton = new Button(getContext());

    private final ImageView pollImage = new ImageView(getContext());

    /**
     * Kept so that stopPolling can cancel the poll request; finish sets it back to null when the
     * operation ends.
     */
    private Operation pollOperation;

    /**
     * Kept so that stopPolling can cancel the feedback loop; it is set back to null in the
     * main-queue step queued by finish.
     */
    private Operation feedbackOperation;

    /**
     * True from startPolling until stopPolling. pollEquipment uses it to refuse a second poll, and
     * requestFeedback uses it to avoid restarting the spinner.
     */
    private boolean isPolling;

    private final String TAG = "DashboardHeader";

    private PollListener pollListener;

    /**
     * When true, error dialogs get a title, and each failure path in pollEquipment also reports
     * pollComplete(false). When false, those failures only show a dialog and stop the spinner.
     */
    private boolean isDripDashBoard = false;

    public DashboardHeader(Context context) {
        super(context);
        init();
    }

    public DashboardHeader(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        init();
    }

    public DashboardHeader(Context context, AttributeSet attributeSet, int defStyle) {
        super(context, attributeSet, defStyle);
        init();
    }

    /**
     * Affects only touch handling. pollEquipment checks isEnabled, not isClickable, so a button
     * that is not clickable but still enabled does not block programmatic polls.
     */
    public void setPollClickable(boolean isClickable) {
        pollButton.setClickable(isClickable);
    }

    public PollListener getPollListener() {
        return pollListener;
    }

    public void setPollListener(PollListener pollListener) {
        this.pollListener = pollListener;
    }

    /**
     * Views are added in order — connection icon, text, button container — and that order is their
     * left-to-right order. The weights 2, 1 and 2 share out any space left after the fixed widths.
     */
    private void init() {
        setGravity(Gravity.CENTER_HORIZONTAL);
        setBackgroundDrawable(Theme.createBlackGradient(24, getContext()));

        connectionView.setLayoutParams(generateDefaultLayoutParams());
        // Makes the connection icon a 30 dp square, converted to pixels for the current screen.
        connectionView.getLayoutParams().width = connectionView.getLayoutParams().height = (int) AndroidUtils
                .getInstance().convertDpToPixel(30, getContext());
        ((LinearLayout.LayoutParams) connectionView.getLayoutParams()).gravity = Gravity.CENTER_VERTICAL;
        ((LinearLayout.LayoutParams) connectionView.getLayoutParams()).weight = 2;
        ((LinearLayout.LayoutParams) connectionView.getLayoutParams()).leftMargin = (int) AndroidUtils.getInstance()
                .convertDpToPixel(5, getContext());
        addView(connectionView);

        lastUpdatedView.setLayoutParams(generateDefaultLayoutParams());
        lastUpdatedView.getLayoutParams().width = LinearLayout.LayoutParams.WRAP_CONTENT;
        lastUpdatedView.getLayoutParams().height = LinearLayout.LayoutParams.FILL_PARENT;
        lastUpdatedView.setTextColor(getResources().getColor(android.R.color.white));
        // Placeholder text, shown until update replaces it with a date, an empty string or the
        // poll error.
        lastUpdatedView.setText("12/12/12 12:12 AM");
        lastUpdatedView.setGravity(Gravity.CENTER);
        ((LinearLayout.LayoutParams) lastUpdatedView.getLayoutParams()).leftMargin = (int) AndroidUtils.getInstance()
                .convertDpToPixel(8, getContext());
        ((LinearLayout.LayoutParams) lastUpdatedView.getLayoutParams()).rightMargin = (int) AndroidUtils.getInstance()
                .convertDpToPixel(8, getContext());
        ((LinearLayout.LayoutParams) lastUpdatedView.getLayoutParams()).weight = 1;
        // Keeps the text at least 120 dp wide even when it is short or empty.
        lastUpdatedView
                .setMinimumWidth((int) AndroidUtils.getInstance().convertDpToPixel(120, getContext()));
        addView(lastUpdatedView);

        RelativeLayout rl = new RelativeLayout(getContext());
        rl.setLayoutParams(generateDefaultLayoutParams());
        rl.getLayoutParams().width = (int) AndroidUtils.getInstance().convertDpToPixel(44, getContext());
        rl.getLayoutParams().height = FrameLayout.LayoutParams.FILL_PARENT;
        rl.setBackgroundDrawable(Theme.createShapeDrawable(16, getContext()));
        rl.setGravity(Gravity.CENTER);
        ((LinearLayout.LayoutParams) rl.getLayoutParams()).weight = 2;

        // The button copies the container's size, 44 dp wide and full height, and is centred
        // inside it.
        pollButton.setLayoutParams(new RelativeLayout.LayoutParams(rl.getLayoutParams().width, rl
                .getLayoutParams().height));
        pollButton.setBackgroundDrawable(Theme.createButtonDrawable(16, getContext()));
        ((RelativeLayout.LayoutParams) pollButton.getLayoutParams()).addRule(RelativeLayout.CENTER_IN_PARENT);
        // The click does not poll by itself; without a listener it does nothing.
        pollButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (pollListener != null) {
                    pollListener.pollRequested();
                }
            }
        });
        rl.addView(pollButton);

        // The 20 dp image is added after the button, so it is drawn on top of it. This is the
        // image that spins while a poll runs.
        int size = (int) AndroidUtils.getInstance().convertDpToPixel(20, getContext());
        pollImage.setLayoutParams(new RelativeLayout.LayoutParams(size, size));
        ((RelativeLayout.LayoutParams) pollImage.getLayoutParams()).addRule(RelativeLayout.CENTER_IN_PARENT);
        pollImage.setImageResource(R.drawable.poll);
        rl.addView(pollImage);

        addView(rl);
    }

    public boolean isPolling() {
        return isPolling;
    }
    
    /**
     * Turns the text red; update with isInPollError false turns it white again.
     */
    public void setPollError() {
       lastUpdatedView.setText(getResources().getString(R.string.poll_failed));
       lastUpdatedView.setTextColor(getContext().getResources().getColor(R.color.red));
    }
    
    public void setPollEnabled(boolean isEnabled) {
        pollButton.setEnabled(isEnabled);
     }
    
    public void setDripDashBoard(boolean isDripDashBoard)
    {
    	this.isDripDashBoard = isDripDashBoard;
    }

    /**
     * The connectivity alert comes first, so it appears even while a poll is already running.
     */
    public void pollEquipment(final long equipmentId, final Activity activity) {
        if (!Connection.canSendMessages(activity)) {
            AlertUtils.showNotConnectedAlert(activity);
            return;
        }
        // A poll already running, or a disabled button, makes the call a silent no-op.
        if (isPolling || !pollButton.isEnabled()) {
            return;
        }

        // The spinner starts and isPolling is set on the calling thread before the request is
        // queued, so a second call made straight away is refused.
        startPolling();

        pollOperation = new Operation(activity) {
            @Override
            public void main() throws OperationException {

                try {
                    Map<String, Object> params = new HashMap<String, Object>();
                    params.put("id", String.valueOf(equipmentId));

                    final Response response = Connection.get("equipment/poll", params, getContext());

                    // A successful response must carry a JSON object with function_id. If that key
                    // is missing, getLong throws a JSONException, which is handled in the catch
                    // below.
                    if ((response != null) && response.isSuccess()) {
                        JSONObject data = (JSONObject) response.getData();
                        long functionId = data.getLong("function_id");

                        try {
                            // The feedback loop takes over from here. Exceptions from
                            // requestFeedback are only printed, and the error dialog is not shown.
                            requestFeedback(equipmentId, functionId, getContext());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        // The failure handling touches dialogs and views, so it is posted to the
                        // main queue instead of running on the network queue.
                        OperationQueue.getMainQueue().addOperation(new Operation(getContext()) {
                            @Override
                            public void main() throws OperationException {
                                // An authentication error opens the login page instead of a
                                // dialog. A null response goes to the error dialog.
                                if ((response != null) && response.isAuthenticationError()) {
                                    AndroidUtils.getInstance().showLoginPage(true, getContext());
                                } else {
                                    showErrorResponseDialog(response);
                                }
                                stopPolling();
                                
                                if (isDripDashBoard)
                                onPollComplete(false, getContext());
                            }
                        });
                    }
                } catch (JSONException je) {
                    Log.e(TAG, "JSON exception during polling: " + je.getMessage(), je);
                    OperationQueue.getMainQueue().addOperation(new Operation(getContext()) {
                        @Override
                        public void main() throws OperationException {
                           showErrorDialog();
                            stopPolling();
                            
                            if (isDripDashBoard)
                                onPollComplete(false, getContext());
                        }
                    });
                } catch (MessagingException e) {
                    Log.e(TAG, "Exception during polling: " + e.getMessage(), e);
                    OperationQueue.getMainQueue().addOperation(new Operation(getContext()) {
                        @Override
                        public void main() throws OperationException {
                            showErrorDialog();
                            stopPolling();
                            
                            if (isDripDashBoard)
                                onPollComplete(false, getContext());
                        }
                    });
                }
            }

            @Override
            public void finish() {
                // Runs however main ended, including when it ended by handing off to
                // requestFeedback, so the field never points to a finished poll.
                pollOperation = null;
            }
        };

        // Only this step, and the feedback operation that follows, run off the calling thread;
        // everything before it already ran on the caller.
        OperationQueue.getNetworkQueue().addOperation(pollOperation);
    }

    /**
     * The drip dashboard version passes the poll_title string as well as the message.
     */
    private void showErrorResponseDialog(Response response){
        if (isDripDashBoard){
            AlertUtils.showResponseErrorMessage(response, getResources().getString(R.string.poll_error_message), getResources().getString(R.string.poll_title), getContext());
        } else {
            AlertUtils.showResponseErrorMessage(response, getResources().getString(R.string.poll_error_message), getContext());           
        }
    }
    /**
     * Shows the poll error dialog; on the drip dashboard the dialog also
     * gets a title.
     */
    private void showErrorDialog() {
       
        
        if (isDripDashBoard){
            AlertUtils.showErrorMessage(getResources().getString(R.string.poll_title), getResources().getString(R.string.poll_error_message), getContext());
        } else {
            AlertUtils.showErrorMessage(getResources().getString(R.string.poll_error_message), getContext());
        }
    }

    public void requestFeedback(final long equipmentId, final long functionId, final Activity activity) {
        // Unlike pollEquipment, this shows no alert without connectivity; a running poll is stopped
        // and reported as failed. It starts the spinner itself, so it can also be called directly.
        if (!Connection.canSendMessages(activity)) {
            if (isPolling) {
                OperationQueue.getMainQueue().addOperation(new Operation(activity) {
                    @Override
                    public void main() throws OperationException {
                        stopPolling();
                        onPollComplete(false, getContext());
                    }
                });
            }
            return;
        }

        // Called from pollEquipment, the spinner is already running; called directly, this starts
        // it.
        if (!isPolling) {
            startPolling();
        }

        feedbackOperation = new Operation(activity) {
            // Stays false on every path except a response with complete set to true, so errors,
            // cancellation and timeout all report failure.
            private boolean success = false;

            public void main() throws OperationException {
                try {
                    Map<String, Object> params = new HashMap<String, Object>();
                    params.put("id", String.valueOf(equipmentId));
                    params.put("function_id", String.valueOf(functionId));

                    // The counter rises only after a response that is not complete and the
                    // 5-second wait. Ten incomplete answers therefore end the loop, about 50
                    // seconds of waiting in all.
                    int feedbackCount = 0;
                    do {
                        // Cancellation is checked before each request and again after it, so
                        // stopPolling ends the loop without logging the cancelled request as an
                        // error.
                        if (isCancelled()) {
                            break;
                        }

                        Response res = Connection.get("equipment/feedback", params, getContext());
                        if (isCancelled() || (res == null) || !res.isSuccess()) {
                            if (!isCancelled()) {
                                // Server errors are logged one per line, numbered from 1.
                                String[] errors = (res == null) ? null : res.getErrors();
                                if ((errors == null) || (errors.length == 0)) {
                                    Log.e(TAG,
                                            "Feedback response was not successful. No additional information given.");
                                } else {
                                    Log.e(TAG, "Feedback response was not successful. Errors were: ");
                                    int i = 0;
                                    for (String error : errors) {
                                        i++;
                                        Log.e(TAG, "(" + i + "): " + error);
                                    }
                                }
                                success = false;
                            }
                            break;

                        }
                        JSONObject obj = (JSONObject) res.getData();

                        // A true complete flag is the only way to succeed. A missing key throws a
                        // JSONException, which is rethrown below as an OperationException.
                        if (obj.getBoolean("complete")) {
                            success = true;
                            break;
                        }

                        try {
                            // An interrupt only shortens this wait; the loop carries on with the
                            // next request.
                            Thread.sleep(5000);
                        } catch (InterruptedException e) {
                            // don't want to do anything
                        }

                        feedbackCount++;
                        Log.i(TAG, "feedback count: " + feedbackCount);

                    } while (feedbackCount < 10);
                    // The count reaches 10 only when the loop ran out. A success on the tenth
                    // request breaks out with the count still at 9.
                    if (feedbackCount >= 10) {
                        Log.i(TAG, "feedback requested 10 or more times.  Cancelling.");
                        success = false;
                    }

                } catch (final JSONException je) {
                    Log.e(TAG, "JSON exception during feedback request: " + je.getMessage(), je);
                    throw new OperationException(je);

                } catch (MessagingException e) {
                    Log.e(TAG, "Exception during feedback request: " + e.getMessage(), e);
                    throw new OperationException(e);
                }
            }

            // Posts the clean-up to the main queue: stop the spinner and cancel any operations
            // still held, clear this field, and report the result.
            public void finish() {
                OperationQueue.getMainQueue().addOperation(new Operation(getContext()) {
                    @Override
                    public void main() throws OperationException {
                        stopPolling();
                        feedbackOperation = null;
                        // The result is reported on every dashboard here, unlike the failure paths
                        // in pollEquipment, which report only when isDripDashBoard is set.
                        onPollComplete(success, getContext());
                    }
                });
            }
        };

        OperationQueue.getNetworkQueue().addOperation(feedbackOperation);
    }

    /**
     * Posts again to the main queue, so the listener runs after the current main-queue step has
     * finished. Nothing happens if no listener is set.
     */
    private void onPollComplete(final boolean success, final Activity activity) {
        if (pollListener == null) {
            return;
        }

        OperationQueue.getMainQueue().addOperation(new Operation(activity) {
            @Override
            public void main() throws OperationException {
                pollListener.pollComplete(success);
            }
        });
    }

    /**
     * Calling it twice does no harm; the animation is started only on the first call.
     */
    public void startPolling() {
        if (isPolling) {
            return;
        }

        isPolling = true;
        pollImage.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.rotate));
    }

    /**
     * Cancels whichever operations are still held but does not clear the fields; their own finish
     * steps do that. Clearing the animation stops the spinning image.
     */
    public void stopPolling() {
        if (pollOperation != null) {
            pollOperation.cancel();
        }

        if (feedbackOperation != null) {
            feedbackOperation.cancel();
        }

        pollImage.clearAnimation();
        isPolling = false;
    }

    /**
     * Called with new equipment data. The connection status is redrawn each time, and the text
     * shows either the error or the last update time.
     */
    public void update(Equipment equipment, boolean isInPollError) {
       // set communications view
        connectionView.setCommStatus(equipment.getCommStatus());
        // Needed because setCommStatus only stores the value and does not redraw.
        connectionView.invalidate();

        if (isInPollError) {
            setPollError();
        } else {
            // set last updated date
            if (equipment.getLastUpdatedAt() == null) {
                lastUpdatedView.setText("");
            } else {
                // A short date and short time in the device's default locale; a missing timestamp
                // shows an empty text instead.
                DateFormat format = SimpleDateFormat.getDateTimeInstance(DateFormat.SHORT,
                        DateFormat.SHORT);
                lastUpdatedView.setText(format.format(equipment.getLastUpdatedAt()));
            }

            // Puts the colour back to white in case an earlier poll error turned it red.
            lastUpdatedView.setTextColor(getResources().getColor(android.R.color.white));
        }
    }


    /**
     * pollRequested is called on each button click. pollComplete is called with the result of the
     * feedback loop, and also with false after pollEquipment failures on the drip dashboard.
     */
    public interface PollListener {
        void pollComplete(boolean success);

        void pollRequested();
    }
}
