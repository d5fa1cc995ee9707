/*
 * Shows the signed-in user's settings as a stacked list of cells and lets the user edit, save,
 * discard or log out. onResume loads the first stored Settings row and rebuilds the cells through
 * this fragment's own GroupedListDataSource methods. edit() and cancel() flip each SwapField
 * between its read-only primary view and its editable secondary view and swap the title bar
 * buttons. save() posts changed values to "user/profile" on the network queue, stores them
 * locally, ends editing on the main queue and then re-fetches the profile for parsing. A
 * "SETTINGS_UPDATE" broadcast triggers a rebuild only while not editing.
 */
package com.ellanex.fieldnet.android.app.settings;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelsarix.android.os.Operation;
import com.pelsarix.android.os.OperationException;
import com.pelsarix.android.os.OperationQueue;
import com.ellanex.fieldnet.android.Analytics;
import com.ellanex.fieldnet.android.AndroidUtils;
import com.ellanex.fieldnet.android.R;
import com.ellanex.fieldnet.android.dao.DAO;
import com.ellanex.fieldnet.android.dao.SettingsDAO;
import com.ellanex.fieldnet.android.model.ApiStatus;
import com.ellanex.fieldnet.android.model.Credentials;
import com.ellanex.fieldnet.android.model.NotificationSetting;
import com.ellanex.fieldnet.android.model.Settings;
import com.ellanex.fieldnet.android.operation.Connection;
import com.ellanex.fieldnet.android.operation.MessagingException;
import com.ellanex.fieldnet.android.operation.Response;
import com.ellanex.fieldnet.android.operation.parser.SettingsParser;
import com.ellanex.fieldnet.android.view.AlertUtils;
import com.ellanex.fieldnet.android.view.GroupedListAdapter;
import com.ellanex.fieldnet.android.view.GroupedListDataSource;
import com.ellanex.fieldnet.android.view.Theme;
import com.ellanex.fieldnet.android.view.field.SwapField;
import com.ellanex.fieldnet.android.view.widget.ImageButton;
import com.ellanex.fieldnet.android.view.widget.TitleBar;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class SettingsFragment extends Fragment implements GroupedListDataSource {

    /**
     * Loaded by initializeFromEquipment from the first stored row; may be null, and the data
     * source methods fall back to empty text and no notification section in that case.
     */
    private Settings settings;
    private View userNameView;
    private View emailView;
    private View rememberMeView;
    private View changePasswordView;
    private TitleBar titleBar;
    /**
     * True between edit() and the end of cancel() or a save, and stops broadcasts from rebuilding
     * cells mid-edit. getCellView also uses it to open new notification cells in the current mode.
     */
    private boolean isEditing;

    // Listeners
    private final OnClickListener editListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            edit();
        }
    };

    private final OnClickListener logoutListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            logout();
        }
    };

    private final OnClickListener saveListener = new OnClickListener() {
        @Override
        public void onClick(final View v) {
            save();
            InputMethodManager im = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            im.hideSoftInputFromWindow(v.getWindowToken(), 0);
        }
    };

    private final OnClickListener cancelListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            cancel();
        }
    };

    /**
     * One cell per notification, in row order. save() reads position i here together with
     * settings.getNotifications().get(i), so both lists must stay the same length and order.
     */
    private List<View> notificationViews = new LinkedList<View>();

    /**
     * Copies each shown value into its editor before opening it, so editing starts from what is on
     * screen rather than from stale editor contents.
     */
    private void edit() {
        isEditing = true;

        // The email editor gets the displayed text itself, not the stored value, so it matches the
        // screen even if settings changed since the cells were built.
        SwapField emailField = (SwapField) emailView.findViewById(R.id.swapField);
        ((EditText) emailField.getSecondaryView()).setText(((TextView) emailField.getPrimaryView()).getText());
        emailField.setEditing(true, true);

        // The checkbox is ticked only when the displayed text equals the localized "on" string;
        // any other text, including empty, leaves it unticked.
        SwapField rememberMeField = (SwapField) rememberMeView.findViewById(R.id.swapField);
        ((CheckBox) rememberMeField.getSecondaryView()).setChecked(getString(R.string.on).equals(((TextView) rememberMeField.getPrimaryView()).getText()));
        rememberMeField.setEditing(true, true);

        for (View v : notificationViews) {
            SwapField field = (SwapField) v.findViewById(R.id.swapField);
            ((CheckBox) field.getSecondaryView()).setChecked(getString(R.string.on).equals(((TextView) field.getPrimaryView()).getText()));
            field.setEditing(true, true);
        }

        // In edit mode the left slot offers cancel and the right slot offers save, replacing
        // logout and edit.
        titleBar.setLeftButton(getString(R.string.cancel), cancelListener);
        titleBar.setRightButton(getString(R.string.save), saveListener);
    }

    /**
     * Closes every editor without copying editor contents back, so the primary views keep their
     * earlier values and the edits are dropped. Also used after a failed save.
     */
    private void cancel() {
        isEditing = false;

        ((SwapField) emailView.findViewById(R.id.swapField)).setEditing(false, true);
        ((SwapField) rememberMeView.findViewById(R.id.swapField)).setEditing(false, true);

        for (View v : notificationViews) {
            ((SwapField) v.findViewById(R.id.swapField)).setEditing(false, true);
        }

        // A new logout button is built each time because setRightButton only takes a title, while
        // the left slot needs an image button.
        Button logoutButton = new ImageButton(R.drawable.logout, getActivity());
        logoutButton.setBackgroundDrawable(Theme.createTitleBarButtonDrawable(getActivity()));
        logoutButton.setOnClickListener(logoutListener);
        titleBar.setLeftView(logoutButton);
        titleBar.setRightButton(getString(R.string.edit), editListener);
    }

    /**
     * Compares email and notification editors against the stored settings. Any difference goes
     * through the server first. If nothing differs, only the local remember-me choice is stored,
     * because it never reaches the server.
     */
    private void save() {
        // Check if anything has changed
        EditText emailAddressView = (EditText) getSecondaryView(emailView);
        boolean valuesChanged;

        // A null stored email counts as unchanged only when the editor is empty. For example,
        // stored null with editor "" gives false, and stored null with "a@b" gives true.
        if (settings.getEmail() == null) {
            valuesChanged = !emailAddressView.getText().toString().equals("");
        } else {
            valuesChanged = !emailAddressView.getText().toString().equals(settings.getEmail());
        }
        // Works like valuesChanged = valuesChanged || differs, so once true it stays true. For
        // example, with email unchanged, the first notification the same and the second flipped,
        // the result goes false, false, then true.
        for (int i = 0; i < notificationViews.size(); i++) {
            final CheckBox checkBox = (CheckBox) getSecondaryView(notificationViews.get(i));
            valuesChanged = !(!valuesChanged && settings.getNotifications().get(i).isOn() == checkBox.isChecked());
        }

        // Shared by both branches to leave edit mode. It copies editor values into the primary
        // views, turning checkbox state into the localized on or off text, then restores the
        // logout and edit buttons.
        Runnable endEditing = new Runnable() {

            @Override
            public void run() {
                isEditing = false;
                SwapField emailField = (SwapField) emailView.findViewById(R.id.swapField);
                ((TextView) emailField.getPrimaryView()).setText(((EditText) emailField.getSecondaryView()).getText());
                emailField.setEditing(false, true);

                SwapField rememberMeField = (SwapField) rememberMeView.findViewById(R.id.swapField);
                ((TextView) rememberMeField.getPrimaryView()).setText(getString(((CheckBox) rememberMeField.getSecondaryView()).isChecked() ? R.string.on : R.string.off));
                rememberMeField.setEditing(false, true);

                for (View v : notificationViews) {
                    SwapField field = (SwapField) v.findViewById(R.id.swapField);
                    CheckBox checkBox = (CheckBox) field.getSecondaryView();
                    ((TextView) field.getPrimaryView()).setText(getString(checkBox.isChecked() ? R.string.on : R.string.off));
                    field.setEditing(false, true);
                }

                Button logoutButton = new ImageButton(R.drawable.logout, getActivity());
                logoutButton.setBackgroundDrawable(Theme.createTitleBarButtonDrawable(getActivity()));
                logoutButton.setOnClickListener(logoutListener);
                titleBar.setLeftView(logoutButton);
                titleBar.setRightButton(getString(R.string.edit), editListener);
            }
        };


        // The progress dialog stays up until the network operation's finish() dismisses it on the
        // main queue, whether main() succeeded or threw.
        if (valuesChanged) {
            final Dialog progressDialog = AndroidUtils.getInstance().createProgressDialog(getActivity());
            progressDialog.show();

            OperationQueue.getNetworkQueue().addOperation(
                    new Operation(getActivity()) {

                        @Override
                        public void main() throws OperationException {
                            // Reads the editors from the network operation's thread when it runs,
                            // so the values sent are the editor contents at that moment.
                            Map<String, Object> params = new HashMap<String, Object>();
                            params.put("email", ((EditText) getSecondaryView(emailView)).getText().toString());

                            for (int i = 0; i < notificationViews.size(); i++) {
                                final String name = settings.getNotifications().get(i).getName();
                                final CheckBox checkBox = (CheckBox) getSecondaryView(notificationViews.get(i));
                                // Each key is "alert" followed by the notification name with its
                                // first letter upper-cased. For example, "news" gives "alertNews"
                                // with "1" or "0". A name needs at least one character for
                                // substring(0, 1).
                                params.put("alert" + name.substring(0, 1).toUpperCase() + name.substring(1), checkBox.isChecked() ? "1" : "0");
                            }

                            try {
                                // A MessagingException from the post is rethrown as
                                // OperationException below. That case does not reach the failure
                                // branch, which only handles a null or unsuccessful response.
                                final Response response = Connection.post("user/profile", params, getContext());

                                if (response != null && response.isSuccess()) {
                                    final CheckBox rememberMe = (CheckBox) getSecondaryView(rememberMeView);
                                    // A non-null stored password is what "remember me" means in
                                    // this code, so ticking the box copies the password from
                                    // Credentials and unticking clears it.
                                    boolean rememberMeOn = settings.getPassword() != null;

                                    if (rememberMe != null && rememberMe.isChecked() != rememberMeOn) {
                                        if (rememberMe.isChecked()) {
                                            settings.setPassword(Credentials.getInstance(getContext()).getPassword());
                                        } else {
                                            settings.setPassword(null);
                                        }

                                        DAO.getInstance().getDAO(SettingsDAO.class).update(settings, DAO.getInstance().getDatabase(getContext()));
                                    }

                                    // Trimmed email is stored, and a blank editor is stored as
                                    // null. This matches the null check used when comparing in
                                    // save().
                                    EditText editText = (EditText) getSecondaryView(emailView);
                                    settings.setEmail("".equals(editText.getText().toString().trim()) ? null : editText.getText().toString().trim());
                                    CheckBox checkBox = (CheckBox) getSecondaryView(rememberMeView);
                                    // Sets the password from the checkbox once more regardless of
                                    // the earlier branch, so after this line the stored password
                                    // always follows the checkbox.
                                    settings.setPassword(checkBox.isChecked() ? Credentials.getInstance(getContext()).getPassword() : null);

                                    // Indexes notificationViews and the notifications list by the
                                    // same position to copy each checkbox into its setting.
                                    for (int i = 0; i < notificationViews.size(); i++) {
                                        settings.getNotifications().get(i).setOn(((CheckBox) getSecondaryView(notificationViews.get(i))).isChecked());
                                    }

                                    // Settings are written to the database only after the server
                                    // accepted the post, so a failed save leaves stored values
                                    // untouched.
                                    DAO.getInstance().getDAO(SettingsDAO.class).update(settings, DAO.getInstance().getDatabase(getContext()));

                                    // View changes must run on the main queue, so endEditing is
                                    // posted there rather than run on the network thread.
                                    OperationQueue.getMainQueue().addOperation(
                                            new Operation(getContext()) {

                                                @Override
                                                public void main() throws OperationException {
                                                    endEditing.run();

                                                    // Queued only after editing has ended. It fetches
                                                    // the profile again and hands its JSON data to
                                                    // SettingsParser on the parser queue, keyed by the
                                                    // stored username.
                                                    OperationQueue.getNetworkQueue().addOperation(
                                                            new Operation(getContext()) {

                                                                @Override
                                                                public void main() throws OperationException {
                                                                    try {
                                                                        Response response = Connection.get("user/profile", null, getContext());

                                                                        if (response != null && response.isSuccess()) {
                                                                            OperationQueue.getParserQueue().addOperation(new SettingsParser(settings.getUsername(), (JSONObject) response.getData(), getContext()));
                                                                        }
                                                                    } catch (MessagingException e) {
                                                                        throw new OperationException(e);
                                                                    }
                                                                }
                                                            }
                                                    );
                                                }
                                            }
                                    );
                                } else {
                                    // On a null or unsuccessful response, editing is ended through
                                    // cancel(), so the screen goes back to the values shown before
                                    // edit().
                                    OperationQueue.getMainQueue().addOperation(
                                            new Operation(getContext()) {

                                                @Override
                                                public void main() throws OperationException {
                                                    SettingsFragment.this.cancel();

                                                    // An authentication error sends the user to the
                                                    // login page. Any other failure, including a null
                                                    // response, shows a generic save error message.
                                                    if (response != null && response.isAuthenticationError()) {
                                                        AndroidUtils.getInstance().showLoginPage(true, getContext());
                                                    } else {
                                                        AlertUtils.showResponseErrorMessage(response, getString(R.string.there_was_an_error_saving_settings), getContext());
                                                    }
                                                }
                                            }
                                    );
                                }
                            } catch (MessagingException e) {
                                throw new OperationException(e);
                            }

                        }

                        @Override
                        public void finish() {
                            // finish() is posted to the main queue because dialogs may only be
                            // dismissed from the UI thread.
                            OperationQueue.getMainQueue().addOperation(
                                    new Operation(getContext()) {

                                        @Override
                                        public void main() throws OperationException {
                                            progressDialog.dismiss();
                                        }
                                    }
                            );
                        }
                    }
            );
        } else {
            // Nothing went to the server, but a changed remember-me checkbox is still stored
            // locally, using the same password rule as the network branch.
            final CheckBox rememberMe = (CheckBox) getSecondaryView(rememberMeView);
            boolean rememberMeOn = settings.getPassword() != null;

            if (rememberMe != null && rememberMe.isChecked() != rememberMeOn) {
                if (rememberMe.isChecked()) {
                    settings.setPassword(Credentials.getInstance(getActivity()).getPassword());
                } else {
                    settings.setPassword(null);
                }

                DAO.getInstance().getDAO(SettingsDAO.class).update(settings, DAO.getInstance().getDatabase(getActivity()));
            }

            // Runs synchronously here because save() was called from a click on the UI thread.
            endEditing.run();
        }
    }

    /**
     * Every editable cell has a SwapField with id swapField. This returns its editable view, an
     * EditText for email and a CheckBox for the boolean cells.
     */
    private View getSecondaryView(View view) {
        return ((SwapField) view.findViewById(R.id.swapField)).getSecondaryView();
    }

    /**
     * Asks for confirmation first. On confirm, a background operation stops pending work, wipes
     * local data and credentials, then shows the login page. Cancel or dismiss does nothing.
     */
    private void logout() {
        final AlertDialog alert = new AlertDialog.Builder(getActivity()).create();

        alert.setTitle(getString(R.string.log_out_alert_title));
        alert.setMessage(getString(R.string.log_out_alert_message));
        alert.setCancelable(true);

        alert.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.log_out), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                final Dialog progressDialog = AndroidUtils.getInstance().createProgressDialog(getActivity());
                progressDialog.show();

                OperationQueue.getBackgroundQueue().addOperation(
                        new Operation(getActivity()) {

                            @Override
                            public void main() throws OperationException {
                                // Network and parser work is cancelled and awaited before the
                                // database is cleaned, so no queued operation writes data after
                                // the wipe.
                                OperationQueue.getNetworkQueue().cancelAndWait(getActivity());
                                OperationQueue.getParserQueue().cancelAndWait(getActivity());

                                DAO.getInstance().clean(DAO.getInstance().getDatabase(getContext()));

                                // A failed push-token post is ignored so logout still completes
                                // offline.
                                try {
                                    Connection.post("user/push", AndroidUtils.getInstance().createPushTokenParams(null, getActivity()), getActivity());
                                } catch (MessagingException ignored) {
                                }

                                // Both credentials are cleared and stored so the next launch has
                                // no saved username or password.
                                Credentials credentials = Credentials.getInstance(getContext());
                                credentials.setUsername(null);
                                credentials.setPassword(null);
                                credentials.store(getContext());
                            }

                            @Override
                            public void finish() {
                                // Dismissing the dialog and opening the login page touch the UI,
                                // so they are posted to the main queue from finish().
                                OperationQueue.getMainQueue().addOperation(
                                        new Operation(getContext()) {

                                            @Override
                                            public void main() throws OperationException {
                                                progressDialog.dismiss();
                                                AndroidUtils.getInstance().showLoginPage(false, getContext());
                                            }
                                        }
                                );
                            }
                        }
                );
            }
        });

        alert.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // do nothing
            }
        });

        alert.show();
    }

    /**
     * Builds the title bar and the fixed account cells once per view. These cells are reused by
     * getCellView on every rebuild, while notification cells are made fresh each time.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.settings, container, false);

        titleBar = (TitleBar) view.findViewById(R.id.title_bar);

        Button logoutButton = new ImageButton(R.drawable.logout, getActivity());
        logoutButton.setBackgroundDrawable(Theme.createTitleBarButtonDrawable(getActivity()));
        logoutButton.setOnClickListener(logoutListener);
        titleBar.setLeftView(logoutButton);

        userNameView = View.inflate(getActivity(), R.layout.list_cell_labeled, null);
        ((TextView) userNameView.findViewById(R.id.cellLabel)).setText(R.string.username);

        emailView = View.inflate(getActivity(), R.layout.list_cell_settings_text, null);
        ((TextView) emailView.findViewById(R.id.cellLabel)).setText(R.string.email);

        rememberMeView = View.inflate(getActivity(), R.layout.list_cell_settings_boolean, null);
        ((TextView) rememberMeView.findViewById(R.id.cellLabel)).setText(getResources().getText(R.string.remember_me));

        // The value view is removed so the change-password row shows only its label. A tap pushes
        // ChangePasswordFragment.
        changePasswordView = View.inflate(getActivity(), R.layout.list_cell_labeled, null);
        ((TextView) changePasswordView.findViewById(R.id.cellLabel)).setText(getResources().getString(R.string.changePassword));
        ((ViewGroup) changePasswordView).removeView(changePasswordView.findViewById(R.id.cellValue));

        changePasswordView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AndroidUtils.getInstance().pushFragment(getActivity().getSupportFragmentManager(), R.id.realtabcontent, SettingsFragment.this, new ChangePasswordFragment());
                Analytics.getAnalytics(getActivity()).trackPageView("/settings_tab/settings/change_password");
            }
        });

        String environment = "https://app.example";
        if (environment.contains("https")) {
            environment = environment.substring(8);
        } else if (environment.contains("http")) {
            environment = environment.substring(7);
        }
        if (environment.contains(".")) {
            int idx = environment.indexOf(".");
            environment = environment.substring(0,idx);
        }

        // The "app" host adds nothing. Any other label is shown as " - label" after the version.
        if ("app".equals(environment)) {
            environment = "";
        } else {
            environment = " - " + environment;
        }

        TextView versionLabel = (TextView) view.findViewById(R.id.settingsVersion);
        versionLabel.setText(String.format("%s v%s%s", getString(R.string.app_name), AndroidUtils.getInstance().getVersion(getActivity()), environment));

        return view;
    }

    /**
     * Reloads settings on every resume so the list reflects data changed elsewhere, and registers
     * the receiver that onPause unregisters.
     */
    @Override
    public void onResume() {
        super.onResume();

        initializeFromEquipment();
        getActivity().registerReceiver(settingsUpdate, new IntentFilter("SETTINGS_UPDATE"));

        Analytics.getAnalytics(getActivity()).trackPageView("/settings_tab/settings");

        // The edit button is offered only while the API is active. Otherwise the right slot is
        // cleared and the screen is read-only.
        if (ApiStatus.getInstance().isActive()) {
            titleBar.setRightButton(getString(R.string.edit), editListener);
        } else {
            titleBar.setRightView(null);
        }
    }

    /**
     * Hides the keyboard from whatever view holds focus, then unregisters the receiver registered
     * in onResume. The two calls must stay paired.
     */
    @Override
    public void onPause() {
        super.onPause();

        InputMethodManager im = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        View focus = getActivity().getWindow().getCurrentFocus();
        if (focus != null) {
            im.hideSoftInputFromWindow(focus.getWindowToken(), 0);
        }
        getActivity().unregisterReceiver(settingsUpdate);
    }

    /**
     * Ignores broadcasts while detached or editing, because a rebuild would replace the cells and
     * lose unsaved editor contents.
     */
    private final BroadcastReceiver settingsUpdate = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (isAdded() && !isEditing) {
                initializeFromEquipment();
            }
        }
    };

    /**
     * Builds each adapter row once and adds it to a plain container. GroupedListAdapter is used
     * only to produce the rows in order, not as a list adapter. Needs getView() to be non-null, so
     * it runs only after onCreateView.
     */
    public void initializeFromEquipment() {
        SQLiteDatabase db = DAO.getInstance().getDatabase(getActivity());

        // readFirst may return null. The data source methods then show empty account values and no
        // notification section.
        settings = DAO.getInstance().getDAO(SettingsDAO.class).readFirst(db);

        GroupedListAdapter adapter = new GroupedListAdapter(this);

        ViewGroup container = (ViewGroup) getView().findViewById(R.id.settingsContainer);
        container.removeAllViews();

        // Cleared before the adapter runs, because each getCellView call for section 1 appends a
        // cell. Without this, stale cells would shift the indexes save() relies on.
        notificationViews.clear();

        for (int i = 0; i < adapter.getCount(); i++) {
            View view = adapter.getView(i, null, null);

            // Reused account cells may still be attached to a parent, and a view cannot be added
            // to a second parent without first being removed.
            if (view.getParent() != null) {
                ((ViewGroup) view.getParent()).removeView(view);
            }

            view.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            container.addView(view);
        }
    }

    @Override
    public int getNumberOfSections() {
        // The account section always exists. The notification section is added only when settings
        // are loaded and have at least one notification, giving 1 or 2.
        return 1 + (settings == null || settings.getNotifications().isEmpty() ? 0 : 1);
    }

    @Override
    public int getNumberOfRows(int section) {
        int numberOfRows = 0;

        // Section 0 always has four rows: username, email, remember me and change password.
        // Section 1 has one row per notification.
        if (section == 0) {
            numberOfRows = 4;
        } else {
            numberOfRows = settings == null ? 0 : settings.getNotifications().size();
        }

        return numberOfRows;
    }

    @Override
    public View getHeaderView(int section, View convertView) {
        View view = convertView;

        if (view == null) {
            view = View.inflate(getActivity(), R.layout.list_header, null);
        }

        ((TextView) view.findViewById(R.id.listHeaderText)).setText(section == 0 ? R.string.account : R.string.notifications);

        return view;
    }

    /**
     * Section 0 returns the reused account views after refreshing their values from settings.
     * Section 1 inflates a new boolean cell per call and records it in notificationViews.
     */
    @Override
    public View getCellView(int section, int row, View convertView) {
        View cellView = null;

        if (section == 0) {
            if (row == 0) {
                if (settings != null) {
                    ((TextView) userNameView.findViewById(R.id.cellValue)).setText(settings.getUsername());
                } else {
                    ((TextView) userNameView.findViewById(R.id.cellValue)).setText("");
                }
                cellView = userNameView;
            } else if (row == 1) {
                SwapField value = (SwapField) emailView.findViewById(R.id.swapField);
                if (settings == null) {
                    ((TextView) value.getPrimaryView()).setText("");
                    ((EditText) value.getSecondaryView()).setText("");
                } else {
                    ((TextView) value.getPrimaryView()).setText(settings.getEmail());
                    ((EditText) value.getSecondaryView()).setText(settings.getEmail());
                }
                cellView = emailView;
            } else if (row == 2) {
                // Remember me is shown as on only when a password is stored, matching the rule
                // save() uses.
                SwapField value = (SwapField) rememberMeView.findViewById(R.id.swapField);
                ((TextView) value.getPrimaryView()).setText(settings == null || settings.getPassword() == null ? R.string.off :R.string.on );
                ((CheckBox) value.getSecondaryView()).setChecked(settings != null && settings.getPassword() != null);
                cellView = rememberMeView;
            } else if (row == 3) {
                cellView = changePasswordView;
            }
        } else if (section == 1) {
            // Only reached when getNumberOfSections reported a second section, which requires
            // non-null settings.
            NotificationSetting notification = settings.getNotifications().get(row);

            cellView = View.inflate(getActivity(), R.layout.list_cell_settings_boolean, null);
            notificationViews.add(cellView);

            TextView label = (TextView) cellView.findViewById(R.id.cellLabel);
            // New notification cells take the fragment's current isEditing mode without animation,
            // so cells built mid-edit open in edit mode.
            SwapField value = (SwapField) cellView.findViewById(R.id.swapField);

            label.setText(notification.getLabel());
            ((TextView) value.getPrimaryView()).setText(notification.isOn() ? R.string.on : R.string.off);
            ((CheckBox) value.getSecondaryView()).setChecked(notification.isOn());

            ((SwapField) cellView.findViewById(R.id.swapField)).setEditing(isEditing, false);
        }

        return cellView;
    }

    /**
     * No row is enabled, so the change-password row still gets its taps from its own click
     * listener.
     */
    @Override
    public boolean isEnabled(int section, int row) {
        return false;
    }

    /**
     * Only the change-password row, row 3 of section 0, counts as selectable.
     */
    @Override
    public boolean isSelectable(int section, int row) {
        return section == 0 && row == 3;
    }

    @Override
    public int getItemViewType(int section) {
        return 0;
    }

    /**
     * Cell types are 1 for account rows and 2 for notification rows. Headers use type 0, so three
     * types are reported in all.
     */
    @Override
    public int getItemViewType(int section, int row) {
        return section == 0 ? 1 : 2;
    }

    @Override
    public int getViewTypeCount() {
        return 3;
    }

    @Override
    public Object getItem(int section, int row) {
        return null;
    }

    @Override
    public long getItemId(int section, int row) {
        return 0;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }
}
