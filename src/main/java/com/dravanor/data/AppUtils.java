/*
 * Stateless helpers for the screens: a fixed two-decimal price string, a whole-string email
 * pattern check, and closing the soft keyboard for a view's window.
 */
package com.dravanor.data;

import android.app.Activity;
import android.content.Context;
import android.util.Patterns;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import java.util.Locale;

public class AppUtils {

	public static String formatPrice(double price) {
		// Locale.US keeps a dot as the separator on every device, so 5.5 gives "5.50".
		return String.format(Locale.US, "%.2f", price);
	}

	public static boolean isValidEmail(String email) {
		return Patterns.EMAIL_ADDRESS.matcher(email).matches();
	}

	public static void hideKeyboard(Activity activity, View view) {
		InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}
}
