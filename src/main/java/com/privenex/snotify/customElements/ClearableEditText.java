/*
 * init runs from both constructors. It sizes the clear icon and installs a TextWatcher that
 * toggles the icon and notifies the text listener on each change. onTouchEvent detects a release
 * over the icon's area and clears the text. Clearing re-enters the watcher, so the icon hides and
 * didChangeText fires before didClearText. Both listeners are optional and may be set at any time
 * after construction.
 */
package com.privenex.snotify.customElements;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.EditText;

/**
 * Search field with a clear button: the right compound drawable shows while the field holds text,
 * and a touch on it empties the field and calls the Listener. Every text change is reported to
 * the TextChangeListener.
 */
public class ClearableEditText extends EditText {

	public interface Listener {
		void didClearText();
	}

	public interface TextChangeListener {
		void didChangeText();
	}

	private Drawable clearIcon;
	private Listener listener;
	private TextChangeListener textChangeListener;

	public ClearableEditText(Context context) {
		super(context);
		init();
	}

	public ClearableEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		// The icon is as tall as a line of text, so it does not make the field taller.
		clearIcon = getResources().getDrawable(android.R.drawable.ic_menu_close_clear_cancel);
		clearIcon.setBounds(0, 0, getLineHeight(), getLineHeight());
		// Covers text set from XML attributes, which is already in place before init and so is not
		// seen by the watcher added next.
		setClearIconVisible(getText().length() > 0);
		addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Checking on every change keeps the icon in step with text set by code as well as
				// by typing.
				setClearIconVisible(s.length() > 0);
				if (textChangeListener != null)
					textChangeListener.didChangeText();
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
	}

	public void setListener(Listener listener) {
		this.listener = listener;
	}

	public void setTextChangeListener(TextChangeListener textChangeListener) {
		this.textChangeListener = textChangeListener;
	}

	/**
	 * Shows or hides the clear button. The other compound drawables are kept.
	 */
	public void setClearIconVisible(boolean visible) {
		// Indexes 0 to 3 are the left, top, right and bottom drawables; only index 2 is replaced.
		Drawable[] d = getCompoundDrawables();
		setCompoundDrawables(d[0], d[1], visible ? clearIcon : null, d[3]);
	}

	/**
	 * A touch lifted on the clear button empties the field (which tells the TextChangeListener)
	 * and then calls the Listener.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// The x of the release must fall in a strip as wide as the icon, just inside the right
		// padding; e.g. width 400, padding 10 and a 40-pixel icon accept x from 350 up. The
		// drawable check keeps the strip inactive while the field is empty.
		if (event.getAction() == MotionEvent.ACTION_UP && getCompoundDrawables()[2] != null
				&& event.getX() >= getWidth() - getPaddingRight() - clearIcon.getBounds().width()) {
			setText("");
			if (listener != null)
				listener.didClearText();
		}
		// The event is still passed on, so the field keeps its normal focus and cursor handling
		// for the same touch.
		return super.onTouchEvent(event);
	}
}
