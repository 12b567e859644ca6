/*
 * Keeps a stack of NavigationController screens, of which only the top one is shown. Pushing shows
 * the new controller and popping shows the one beneath. The back key pops instead of leaving while
 * more than one controller remains.
 */
package com.telvarix.android.navigation;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;

import java.util.Stack;

public class NavigationActivity extends Activity {
	protected final Stack<NavigationController> mControllerStack = new Stack<NavigationController>();
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    boolean result = true;
	    
	  //  Don't include the least-recent controller in the stack for backing.
	    if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0 && mControllerStack.size() > 1) {
	    	// Only the first press of Back pops, because the repeat count must be zero.
	    	popController();
	    } else {
	        result = super.onKeyDown(keyCode, event);
	    }
	    
	    return result;
	}
	
	public NavigationController currentController() {
		// Returns null when the stack is empty.
		return mControllerStack.size()>0?mControllerStack.peek():null;
	}
	
	public void showContent() {
		if(mControllerStack.size() > 0) {
			NavigationController controller = mControllerStack.peek();
			controller.showContent();
		}
	}
	
	public void popController() {
		Log.d("NavigationActivity", "popController()");
		// Throws EmptyStackException on an empty stack; an empty stack after popping shows
		// nothing.
		mControllerStack.pop();
		showContent();
	}
	
	public void pushController(NavigationController controller) {
		Log.d("NavigationActivity", "pushController()");
		mControllerStack.push(controller);
		controller.showContent();
	}
}
