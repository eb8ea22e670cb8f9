/*
 * Follows the app from its launch intent through every activity each screen starts by itself,
 * building each with Robolectric, then prints the last screen's class, title and the text of its
 * visible text views.
 */
package com.privenex.snotify;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * The start, not a test: `mvn -q test -Dtest=Start`. With the stub server up, the device launches
 * the manifest's MAIN/LAUNCHER activity (CustomApplication first); each screen the app opens by
 * itself is followed, and the last one is printed: activity, title and visible texts.
 */
public class Start extends AppTestBase {

	@Test
	public void start() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Activity screen = null;
		// The loop ends when waitFor gives up with no started activity, so the screen printed is
		// the last one built.
		while (intent != null) {
			screen = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
			// current is a copy that does not change, so the lambda can read it while screen is
			// reassigned.
			Activity current = screen;
			Intent[] started = new Intent[1];
			waitFor(() -> (started[0] = shadowOf(current).getNextStartedActivity()) != null);
			intent = started[0];
		}
		System.out.println("Activity: " + screen.getClass().getName());
		System.out.println("Title: " + screen.getTitle());
		print(screen.getWindow().getDecorView());
	}

	private static void print(View v) {
		// A hidden view is skipped together with all its children.
		if (!v.isShown()) return;
		if (v instanceof TextView) {
			TextView t = (TextView) v;
			// An empty EditText prints its hint in brackets; for example, an empty field with the
			// hint "Phone" prints "[Phone]". Other text views print their text as it is.
			CharSequence text = t.getText().length() > 0 || !(v instanceof EditText) ? t.getText() : "[" + t.getHint() + "]";
			if (text != null && text.length() > 0) System.out.println("  " + v.getClass().getSimpleName() + ": " + text);
		}
		if (v instanceof ViewGroup) {
			// Children are walked depth first, in child order.
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) print(((ViewGroup) v).getChildAt(i));
		}
	}
}
