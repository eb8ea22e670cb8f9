/*
 * Holder whose only member is one TextView field called name.
 */
package com.privenex.snotify.login;

import android.widget.TextView;

public class SpinnerCell {
	TextView name;
}
