/*
 * Startup screen that decides on a background task whether to open the tabs screen, when the
 * stored credentials are valid, or the login screen, and then finishes itself. For valid
 * credentials it revalidates with the server first, but it ignores the result and any
 * MessagingException, so the tabs screen opens even when that call fails.
 */
package com.ellanex.fieldnet.android.app;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Window;

import com.ellanex.fieldnet.android.R;
import com.ellanex.fieldnet.android.model.Credentials;
import com.ellanex.fieldnet.android.operation.Connection;
import com.ellanex.fieldnet.android.operation.MessagingException;

public class MainActivity extends Activity {
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Remove title bar
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.main);
        
        AsyncTask<Object, Object, Intent> task = new AsyncTask<Object, Object, Intent>() {
        	@Override
            protected Intent doInBackground(Object... params) {
        		Intent intent = null;
        		Credentials credentials = Credentials.getInstance(MainActivity.this);
    			if(credentials.isValid()) {
    				// Validate user
		        	try {
		        		Connection.validateUser(credentials.getUsername(), credentials.getPassword(), MainActivity.this);
					} catch (MessagingException e) {
						// Ignore
					}
    				intent = new Intent(getApplicationContext(), TabsActivity.class);
    			} else {
    				intent = new Intent(getApplicationContext(), LoginActivity.class);
    			}
        		return intent;        		
            }
            
        	@Override
            protected void onPostExecute(Intent intent) {
        		MainActivity.this.startActivity(intent);
        		// Finishing means pressing back from the next screen leaves the app instead of
        		// returning to this splash screen.
        		MainActivity.this.finish();
            }        	
        };
        task.execute((Object)null);
        
	}
}
