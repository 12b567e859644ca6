/*
 * Screen on NavigationActivity's stack; refresh redraws via showContent.
 */
package com.telvarix.android.navigation;

public abstract class NavigationController {
	public boolean hasRefresh() {
		return false;
	}
	
	public void refresh() {
		showContent();
	}
	
	public abstract void showContent();
}
