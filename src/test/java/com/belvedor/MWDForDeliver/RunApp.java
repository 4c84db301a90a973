/*
 * Boots the app against the stub server and asserts nothing. It prints the class of the screen in
 * front, followed by every visible text on it, one bracketed entry per line.
 */
package com.belvedor.MWDForDeliver;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app as a device would, against the stub server, and prints what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class RunApp {

	@Test
	public void run() {
		Device device = Device.start();
		device.settle();
		Activity screen = device.top();
		StringBuilder text = new StringBuilder();
		collect(screen.getWindow().getDecorView(), text);
		System.out.println("== " + screen.getClass().getSimpleName() + " ==" + text);
	}

	/**
	 * Walks the view tree depth first. A view that isn't VISIBLE is skipped along with all its
	 * children. A TextView, which includes buttons and edit fields, prints its text, or its hint
	 * when the text is empty.
	 */
	private static void collect(View view, StringBuilder out) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView) {
			TextView tv = (TextView) view;
			CharSequence shown = tv.getText().length() > 0 ? tv.getText() : tv.getHint();
			if (shown != null && shown.length() > 0) {
				out.append("\n  [").append(shown).append(']');
			}
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collect(((ViewGroup) view).getChildAt(i), out);
			}
		}
	}
}
