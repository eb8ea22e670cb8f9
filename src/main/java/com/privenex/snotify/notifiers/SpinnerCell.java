/*
 * Holds one TextView field, name, with package-only access.
 */
package com.privenex.snotify.notifiers;

import android.widget.TextView;

public class SpinnerCell {

	TextView name;
	
}
