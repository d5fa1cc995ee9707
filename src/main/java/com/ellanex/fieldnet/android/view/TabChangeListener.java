/*
 * Single-method callback that hands a support-library Fragment to its implementer.
 */
package com.ellanex.fieldnet.android.view;

import android.support.v4.app.Fragment;

public interface TabChangeListener {
	void onTabChange(Fragment fragment);
}
