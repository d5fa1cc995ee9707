/*
 * Lets a user change their password: onCreateView builds the form and onClick validates it
 * locally, then queues the change request. Validation runs in order: connectivity, non-blank
 * fields, current password against the stored hash, then matching new entries. The network
 * operation posts the change and, on success, updates the saved credentials. It then hands the
 * outcome to the main queue for UI updates, and its finish() dismisses the progress dialog shown
 * before queuing. The three field references set in onCreateView are read by onClick and by the
 * queued callbacks.
 */
package com.ellanex.fieldnet.android.app.settings;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.pelsarix.android.os.Operation;
import com.pelsarix.android.os.OperationException;
import com.pelsarix.android.os.OperationQueue;
import com.pelsarix.android.security.SecurityUtils;
import com.ellanex.fieldnet.android.AndroidUtils;
import com.ellanex.fieldnet.android.R;
import com.ellanex.fieldnet.android.dao.DAO;
import com.ellanex.fieldnet.android.dao.SettingsDAO;
import com.ellanex.fieldnet.android.model.Credentials;
import com.ellanex.fieldnet.android.model.Settings;
import com.ellanex.fieldnet.android.operation.Connection;
import com.ellanex.fieldnet.android.operation.MessagingException;
import com.ellanex.fieldnet.android.operation.Response;
import com.ellanex.fieldnet.android.view.AlertUtils;
import com.ellanex.fieldnet.android.view.Theme;

import java.util.HashMap;
import java.util.Map;

public class ChangePasswordFragment extends Fragment implements View.OnClickListener {
    private EditText currentPasswordField;
    private EditText newPasswordField;
    private EditText confirmPasswordField;

    /**
     * Each inflation replaces the field references, so later callbacks act on whichever view was
     * built last.
     */
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.change_password, container, false);

        currentPasswordField = (EditText) view.findViewById(R.id.currentPasswordField);
        newPasswordField = (EditText) view.findViewById(R.id.newPasswordField);
        confirmPasswordField = (EditText) view.findViewById(R.id.confirmNewPasswordField);

        Button changePasswordButton = (Button) view.findViewById(R.id.changePasswordButton);
        changePasswordButton.setOnClickListener(this);
        changePasswordButton.setBackgroundDrawable(Theme.createButtonDrawable(1, getActivity()));

        return view;
    }

    public void onClick(View view) {
        // This is checked before the fields are read, so when offline nothing is validated and the
        // typed text is kept.
        if (!Connection.canSendMessages(getActivity())) {
            AlertUtils.showNotConnectedAlert(getActivity());
            return;
        }
        String currentPassword = currentPasswordField.getText().toString();
        String newPassword = newPasswordField.getText().toString();
        String confirmPassword = confirmPasswordField.getText().toString();
        // Trimming only decides emptiness; the untrimmed text is what gets hashed and sent, so
        // "abc " and "abc" differ. If any field is blank the click does nothing and shows no
        // alert.
        if (currentPassword.trim().length() > 0 && newPassword.trim().length() > 0 && confirmPassword.trim().length() > 0) {
            try {
                String currentPasswordHash = SecurityUtils.sha1(currentPassword);
                // The stored password is held as a SHA-1 hash, so the current password is checked
                // locally without a request.
                if (currentPasswordHash.equals(Credentials.getInstance(getActivity()).getPassword())) {
                    // An exact, case-sensitive match of the raw text is required.
                    if (newPassword.equals(confirmPassword)) {
                        // The hash is computed on the calling thread and kept final so the queued
                        // operation can capture it.
                        final String newPasswordHash = SecurityUtils.sha1(newPassword);
                        Dialog progressDialog = AndroidUtils.getInstance().createProgressDialog(getActivity());
                        progressDialog.show();
                            OperationQueue.getNetworkQueue().addOperation(new Operation(getActivity()) {
                                public void main() throws OperationException {
                                    try {
                                        Map<String, Object> fields = new HashMap<String, Object>();
                                        // The value sent is the text typed into the new-password
                                        // field.
                                        fields.put("password", newPassword);
                                        final Response response = Connection.post("user/password", fields, getContext());
                                        // A null response is handled as a failure, both here and
                                        // in the UI callback.
                                        if (response != null && response.isSuccess()) {
                                            // Later calls are signed with the new hash, which is
                                            // stored only where remember me stored the old one.
                                            Credentials credentials = Credentials.getInstance(getContext());
                                            credentials.setPassword(newPasswordHash);
                                            // setPassword above changes the in-memory credentials
                                            // regardless of this check; only the persisted copy
                                            // depends on the first settings row.
                                            Settings settings = DAO.getInstance().getDAO(SettingsDAO.class).readFirst(DAO.getInstance().getDatabase(getContext()));
                                            if (settings != null && settings.getPassword() != null)
                                                credentials.store(getContext());
                                        }
                                        // main() runs on the network queue, so the result is
                                        // passed to the main queue before any view is touched.
                                        OperationQueue.getMainQueue().addOperation(new Operation(getContext()) {
                                            public void main() throws OperationException {
                                                if (response != null && response.isSuccess()) {
                                                    // The fragment is popped before the confirmation is
                                                    // shown, so the message appears over the previous
                                                    // screen.
                                                    ChangePasswordFragment.this.getActivity().getSupportFragmentManager().popBackStack();
                                                    AlertUtils.showErrorMessage(ChangePasswordFragment.this.getString(R.string.your_password_has_been_changed), getContext());
                                                } else {
                                                    // Every failure clears all three fields, so the user
                                                    // must re-enter everything.
                                                    currentPasswordField.setText("");
                                                    newPasswordField.setText("");
                                                    confirmPasswordField.setText("");
                                                    if (response != null && response.isAuthenticationError()) {
                                                        // An authentication error sends the user to the
                                                        // login page instead of showing an error alert.
                                                        AndroidUtils.getInstance().showLoginPage(true, getContext());
                                                    } else {
                                                        AlertUtils.showResponseErrorMessage(response, ChangePasswordFragment.this.getString(R.string.failed_to_change_password), getContext());
                                                    }
                                                }
                                            }
                                        });
                                    } catch (MessagingException e) {
                                        // When this is thrown, the main-queue callback was never
                                        // queued, so no result message is shown and the fields
                                        // keep their text.
                                        throw new OperationException(e);
                                    }
                                }

                                // The dialog is dismissed from here rather than from main(), and
                                // the dismissal is routed through the main queue.
                                public void finish() {
                                    OperationQueue.getMainQueue().addOperation(new Operation(getContext()) {
                                        public void main() throws OperationException {
                                            progressDialog.dismiss();
                                        }
                                    });
                                }
                            });
                    } else {
                        AlertUtils.showErrorMessage(getString(R.string.password_mismatch_message), getActivity());
                    }
                } else {
                    AlertUtils.showErrorMessage(getString(R.string.current_password_is_incorrect), getActivity());
                }
            } catch (com.pelsarix.android.security.SecurityException e) {
                // A hashing failure is only logged, and the user gets no message.
                Log.e(ChangePasswordFragment.class.getName(), e.getMessage(), e);
            }
        }
    }
}
