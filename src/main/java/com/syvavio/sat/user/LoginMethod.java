/*
 * Shape of a login strategy: login starts an attempt whose outcome arrives through the listener.
 */
package com.syvavio.sat.user;

public abstract class LoginMethod {
	public static interface OnLoginResultListener {
		public void onLoginSucces(String loginType, String username, String password,
				String email);
		public void onLoginFail(String errorMsg);
	}

	public abstract void login(OnLoginResultListener resultListener);
}
