/*
 * Exposes a private SharedPreferences file named "PassportPhoto" as typed getters and setters for
 * contact details, order id, server file address, country type and a contacted flag. Each setter
 * commits at once, so the value is written before it returns. Each getter returns a fixed default
 * when its key has never been stored.
 */
package com.dravanor.data;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

public class PrefsStore {

	private static String nameKey="name";
	private static String emailKey="email";
	private static String phoneKey="phone";
	private static String addressKey="address";
	private static String notesKey="notes";
	private static String orderIdKey="orderId";
	private static String serverFileUrlKey="serverFileUrl";
	private static String countryTypeKey="countryType";
	private static String isContactedKey="isContacted";
	
	
	int mode=Activity.MODE_PRIVATE;
	SharedPreferences prefs;
	/**
	 * One editor is made in the constructor and reused by every setter; each commit writes only
	 * that setter's pending change.
	 */
	Editor editor;
	Context context;

	public PrefsStore(Context context) {
		this.context = context;
		prefs = this.context.getSharedPreferences("PassportPhoto",
				mode);
		editor = prefs.edit();
	}

	public String getName() {
		return prefs.getString(nameKey, "");
	}

	public void setCountryType(int countryId) {
		editor.putInt(countryTypeKey, countryId);
		editor.commit();
			}

	public void setName(String username) {
		editor.putString(nameKey, username);
		// commit is synchronous and blocks the calling thread until the write finishes.
		editor.commit();
	}

	public void setContacted(boolean contacted) {
		editor.putBoolean(isContactedKey, contacted);
		editor.commit();
	}
	public String getEmail() {
		return prefs.getString(emailKey, "");
	}

	public void setEmail(String email) {
		editor.putString(emailKey, email);
		editor.commit();
	}

	public String getPhone() {
		return prefs.getString(phoneKey, "");
	}

	public void setPhone(String phone) {
		editor.putString(phoneKey, phone);
		editor.commit();
	}

	public String getAddress() {
		return prefs.getString(addressKey, "");
	}

	public void setAddress(String address) {
		editor.putString(addressKey, address);
		editor.commit();
	}
	
	public String getOrderId() {
		// Returns "0" until an order id has been saved.
		return prefs.getString(orderIdKey, "0");
	}
	
	public void setNotes(String notes) {
		editor.putString(notesKey, notes);
		editor.commit();
	}

	public int getCountryType() {
		// Country type reads as 1 when none was stored.
		return prefs.getInt(countryTypeKey, 1);
			}
	
	public void setOrderId(String orderId) {
		editor.putString(orderIdKey, orderId);
		editor.commit();
	}
	
	public void setServerFileUrl(String serverFileUrl) {
		editor.putString(serverFileUrlKey, serverFileUrl);
		editor.commit();
	}
	
	public boolean isContacted(){
		// The flag reads as true when it was never set, so a fresh install counts as contacted.
		return prefs.getBoolean(isContactedKey, true);
	}
	
	public String getServerFileUrl(){
		return prefs.getString(serverFileUrlKey,"");
	}	
}
