/*
 * Decides whether a back press in an activity is handled, based on the stored back_button_state
 * setting, and forwards handled presses to the web controller.
 */
package com.ironsource.sdk.i;

import android.app.Activity;
import android.content.Context;

import com.ironsource.sdk.controller.A_2;
import com.ironsource.sdk.g.d_2;
import com.ironsource.sdk.utils.b_2;

public final class a_2 {
	public static boolean a(Activity activity) {

		final String _BACK_BTN_DEF_STATE = "2";

		int state;
		// A missing setting reads as "2", which selects state c; a non-numeric stored value makes
		// Integer.valueOf throw NumberFormatException.
		int backButtonState = Integer.valueOf(b_2.a().a.getString("back_button_state", _BACK_BTN_DEF_STATE));

		if (backButtonState == 0) {
			state = d_2.a_2.a;
		} else if (backButtonState == 1) {
			state = d_2.a_2.b;
		} else {
			state = d_2.a_2.c;
		}

		// The table is indexed by state - 1; only a table value of 3 forwards the press, and every
		// other value reports it unhandled.
		switch (a_2$e.z[state - 1]){
		case 3:
			// Forwards the back press to the web controller
			try {
				A_2 localWebController = (A_2) com.ironsource.sdk.d.b_2.a((Context)activity).a.a;

				if(localWebController != null) {
					String functionName = "nativeNavigationPressed";
					String key = "action";
					String value = "back";

					localWebController.b(A_2.b(functionName,
							A_2.a(key, value, null, null, null, null, null, null, null, false)));
				}
				// Returns true even when no controller exists, so the press is still reported as
				// handled.
				return true;
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
		default:
			return false;
		}
	}
}
