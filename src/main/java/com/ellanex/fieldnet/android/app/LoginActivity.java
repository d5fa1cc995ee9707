/*
 * Signs the user in. The button handler hashes the password with SHA-1 and validates it with the
 * server on the network queue. On success it prepares local state, then opens the tabs screen.
 * Dismissing the progress dialog, showing failure alerts and starting the next activity are all
 * posted to the main queue. The queues are created in onCreate and destroyed in onDestroy, and the
 * stored credentials are marked invalid at creation and set valid only after a successful
 * response.
 */
package com.ellanex.fieldnet.android.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import com.pelsarix.android.os.Operation;
import com.pelsarix.android.os.OperationException;
import com.pelsarix.android.os.OperationQueue;
import com.pelsarix.android.security.SecurityUtils;
import com.ellanex.fieldnet.android.Analytics;
import com.ellanex.fieldnet.android.AndroidUtils;
import com.ellanex.fieldnet.android.R;
import com.ellanex.fieldnet.android.dao.DAO;
import com.ellanex.fieldnet.android.dao.SettingsDAO;
import com.ellanex.fieldnet.android.model.ApiStatus;
import com.ellanex.fieldnet.android.model.Credentials;
import com.ellanex.fieldnet.android.model.Settings;
import com.ellanex.fieldnet.android.operation.Connection;
import com.ellanex.fieldnet.android.operation.MessagingException;
import com.ellanex.fieldnet.android.operation.Response;
import com.ellanex.fieldnet.android.operation.parser.EquipmentParser;
import com.ellanex.fieldnet.android.view.AlertUtils;
import com.ellanex.fieldnet.android.view.Theme;

import org.json.JSONArray;

public class LoginActivity extends Activity implements View.OnClickListener {
	
	/**
	 * A boolean intent extra. When it is true on resume, the not-authenticated alert is shown and
	 * the extra is removed, so later resumes do not show it again.
	 */
	public static final String SHOW_AUTHENTICATION_ERROR = "SHOW_AUTHENTICATION_ERROR";

	@Override
	protected void onCreate(Bundle state) {		
		super.onCreate(state);
		setContentView(R.layout.login);
				
		// Set text color
		if(AndroidUtils.getInstance().isSupportsActionBar()) {
			((EditText)findViewById(R.id.usernameField)).setTextColor(getResources().getColor(android.R.color.white));
			((EditText)findViewById(R.id.passwordField)).setTextColor(getResources().getColor(android.R.color.white));
		}
		
		// Set the theme button
		Button loginButton = (Button) findViewById(R.id.loginButton);
		loginButton.setOnClickListener(this);
		loginButton.setBackgroundDrawable(Theme.createButtonDrawable(1, this));		
		
		// Initialize the operation queue
		OperationQueue.createQueue(this, null);
		
		// Force "is valid to false"
		Credentials.getInstance(this).setValid(false);		
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		Analytics.getAnalytics(this).trackPageView("/authentication");
		if(getIntent().hasExtra(SHOW_AUTHENTICATION_ERROR) && getIntent().getBooleanExtra(SHOW_AUTHENTICATION_ERROR, false)) {
			AlertUtils.showNotAuthenticatedAlert(this);
			getIntent().removeExtra(SHOW_AUTHENTICATION_ERROR);
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		Analytics.stopAnalytics(this);
		OperationQueue.destroyQueue(this);
	}
	
	@Override
	public void onClick(View v) {
		final String username = ((EditText)findViewById(R.id.usernameField)).getText().toString();		
		final String password = ((EditText)findViewById(R.id.passwordField)).getText().toString();
		final boolean rememberMe = ((CheckBox)findViewById(R.id.rememberMeField)).isChecked();
				
		// Blank or whitespace-only fields do nothing: no dialog, no request and no message.
		if(username.trim().length() > 0 && password.trim().length() > 0) {
			final Dialog progressDialog = AndroidUtils.getInstance().createProgressDialog(this);
			progressDialog.show();
			// Post on network queue		
			OperationQueue.getNetworkQueue().addOperation(new Operation(this) {
				@Override
				public void main() throws OperationException {
					try {
						// This SHA-1 hash is what gets stored in the credentials, and MainActivity
						// passes it back to validateUser on later launches.
						String hashPassword = SecurityUtils.sha1(password);
						Response response = Connection.validateUser(username, hashPassword, getContext());
						// ApiStatus is read after the call. Status 2 prompts and skips every other
						// branch, including the failure alert, while status 1 prompts but still
						// completes a successful sign-in.
						if(ApiStatus.getInstance().getStatus() == 2) {
							ApiStatus.getInstance().prompt(LoginActivity.this);
						} else if(response == null) {
			        		onAuthenticationFailure(getString(R.string.unable_to_sign_on));
			            } else if(response.isSuccess()) {
			            	if(ApiStatus.getInstance().getStatus() == 1) {
			            		ApiStatus.getInstance().prompt(LoginActivity.this);
			            	}
			            	Credentials credentials = Credentials.getInstance(getApplicationContext());
			            	SQLiteDatabase db = DAO.getInstance().getDatabase(getContext());
			            	// The local database is cleaned only when a different user signs in
			            	// than the one stored. With no stored username, the existing data is
			            	// kept.
			            	if(credentials.getUsername() != null && !username.equals(credentials.getUsername())) {
			            		DAO.getInstance().clean(db);
			            		Connection.post("user/push", AndroidUtils.getInstance().createPushTokenParams(null, LoginActivity.this), LoginActivity.this);
			            	}
			            	boolean reset = false;
			            	SettingsDAO settingsDAO = DAO.getInstance().getDAO(SettingsDAO.class);			            	
			            	Settings settings = settingsDAO.read(username, db);			            	
			            	// A missing settings row marks this as the user's first sign-in: a row
			            	// is created, and the equipment list is fetched further down.
			            	if(settings == null) {
			            		reset = true;
			            		settings = new Settings();
			            		settings.setUsername(username);
			            		settingsDAO.create(settings, db);
			            	}			            	
			            	credentials.setUsername(username);
			            	credentials.setPassword(hashPassword);
							// Without remember me, the credentials live only in the in-memory
							// instance, and store persists them.
							if(rememberMe) {
								credentials.store(getContext());
							}
							credentials.setValid(true);
							if(reset) {
								// A failed or missing equipment response is ignored, and sign-in
								// still succeeds.
								Response equipmentResponse = Connection.get("equipment", null, getContext());
								if(equipmentResponse != null && equipmentResponse.isSuccess()) {
									OperationQueue.getParserQueue().addOperation(new EquipmentParser(null, (JSONArray)equipmentResponse.getData(), getContext()));
								}
							}			            	
			            	onAuthenticationSuccess();
			            } else {
			            	String errorMessage = LoginActivity.this.getString(R.string.sign_on_error);
			            	// Shows the server's first error message if there is one, otherwise
			            	// the generic sign-on error string.
			            	if(response.getErrors().length > 0) {
			            		errorMessage = response.getErrors()[0];
			            	} 
		            		onAuthenticationFailure(errorMessage);
			            }
					} catch(MessagingException e) {
						Log.e(this.getClass().getName(), e.getMessage(), e);
						onAuthenticationFailure(e.getMessage());
					} catch(com.pelsarix.android.security.SecurityException e) {
						Log.e(this.getClass().getName(), e.getMessage(), e);
						onAuthenticationFailure(e.getMessage());
					}
				}
				

				@Override
				public void finish() {
					// Post on main queue
					OperationQueue.getMainQueue().addOperation(new Operation(LoginActivity.this) {
				    	@Override
				    	public void main() throws OperationException {
				    		progressDialog.dismiss();				    		
						}	
					});
				}				
			});					
		}
	}
	
	private void onAuthenticationSuccess() {
		// Post on main queue
		OperationQueue.getMainQueue().addOperation(new Operation(this) {
	    	@Override
	    	public void main() throws OperationException {	    		
	    		// Finishing removes the login screen, so pressing back from the tabs screen does
	    		// not return to it.
	    		LoginActivity.this.startActivity(new Intent(LoginActivity.this, TabsActivity.class));
	    		LoginActivity.this.finish();
			}	
		});
	}

	private void onAuthenticationFailure(final String errorMessage) {
		// The alert is shown only while ApiStatus reports active. Otherwise the failure has no
		// visible effect beyond the dismissed dialog.
		if(ApiStatus.getInstance().isActive()) {
			// Post on main queue
			OperationQueue.getMainQueue().addOperation(new Operation(this) {
		    	@Override
		    	public void main() throws OperationException {
		    		AlertDialog alert = new AlertDialog.Builder(LoginActivity.this).create();
		    		alert.setTitle(LoginActivity.this.getString(R.string.sign_on_failed));
		    		alert.setMessage(errorMessage);
		    		alert.setCancelable(true);
		    		alert.show();
				}	
			});	
		}
	}
}
