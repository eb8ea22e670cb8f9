/*
 * Opens the terms and guide screens through their menus and checks the page each WebView loads. It
 * then shows the app's dialogs on a DisplayTerms screen and checks which of their views are
 * visible. shown counts a view only while its dialog is showing, and text asserts that before
 * reading. assertShows checks the loaded asset url and also opens that asset, so a wrong path or a
 * cut-off page fails.
 */
package com.privenex.snotify.terms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.webkit.WebView;
import android.widget.TextView;

import com.privenex.snotify.AppTestBase;
import com.privenex.snotify.AttachmentDialog;
import com.privenex.snotify.CustomDialog;
import com.privenex.snotify.R;
import com.privenex.snotify.SearchDialog;
import com.privenex.snotify.SelectionDialog;
import com.privenex.snotify.customObjects.Category;
import com.privenex.snotify.messages.MessagesGrouped;
import com.privenex.snotify.settings.ChangeSettings;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.InputStream;
import java.util.ArrayList;

public class TermsTest extends AppTestBase {

	@Test
	public void termsAndGuideOpenFromTheMenus() throws Exception {
		// Each screen is opened from the menu of the one before it, main to terms to guide to
		// settings.
		MessagesGrouped main = Robolectric.buildActivity(MessagesGrouped.class).setup().get();
		DisplayTerms terms = openMenuItem(main, R.id.action_terms, DisplayTerms.class);
		assertShows(terms, "file:///android_asset/terms.html");
		DisplayGuide guide = openMenuItem(terms, R.id.action_help, DisplayGuide.class);
		assertShows(guide, "file:///android_asset/guide.html");
		openMenuItem(guide, R.id.action_config_dialog, ChangeSettings.class);
	}

	/**
	 * Each screen keeps one CustomDialog for every type: a custom OK set before a type that sets none
	 * (14, 15, 7) stays, a progress shows no button, a message's OK closes it. The other dialogs open
	 * in the one type their screens give them.
	 */
	@Test
	public void theDialogsOpenAsTheScreensOpenThem() {
		DisplayTerms screen = Robolectric.buildActivity(DisplayTerms.class).setup().get();
		// A single CustomDialog is reused for every type below, so each step sees what the steps
		// before it left.
		CustomDialog dlg = new CustomDialog(screen);
		boolean[] ok = new boolean[1];
		// The one-element array lets the lambda record the click.
		dlg.setOkButtonCustomClick(v -> ok[0] = true);
		dlg.showGVDialog(15, "");
		assertEquals(screen.getString(R.string.dlg_confirm_delete_groups), text(dlg, R.id.textViewMessage));
		dlg.findViewById(R.id.ok_button).performClick();
		assertTrue(ok[0]);
		// With both buttons hidden, the progress type leaves no way to close it by a button.
		dlg.showGVDialog(2, "");
		assertFalse(shown(dlg, R.id.ok_button) || shown(dlg, R.id.cancel_button));
		// A message type shows the given text with OK alone, and that OK dismisses the dialog.
		dlg.showGVDialog(1, "Oops");
		assertEquals("Oops", text(dlg, R.id.textViewMessage));
		assertFalse(shown(dlg, R.id.cancel_button));
		dlg.findViewById(R.id.ok_button).performClick();
		assertFalse(dlg.isShowing());

		SearchDialog search = new SearchDialog(screen);
		// Even an empty category list leaves a selected category, the one with id "-1".
		search.setCategories(new ArrayList<Category>());
		search.showGVDialog(1);
		assertTrue(shown(search, R.id.name) && shown(search, R.id.cp) && shown(search, R.id.dialog_ok_button));
		assertEquals("-1", search.getSelectedCategory().getId());
		SelectionDialog selection = new SelectionDialog(screen);
		selection.showGVDialog(1);
		assertTrue(shown(selection, R.id.btn_gallery) && shown(selection, R.id.btn_file));
		AttachmentDialog attachment = new AttachmentDialog(screen);
		// The document name and download button are set before the dialog is shown, and the checks
		// need both visible once it opens.
		attachment.setDocNameText("pdf");
		attachment.showBtnDownload();
		attachment.showGVDialog(1);
		assertTrue(shown(attachment, R.id.tv_doc_name) && shown(attachment, R.id.tv_doc_size) && shown(attachment, R.id.btn_download));
	}

	private static boolean shown(Dialog dialog, int id) {
		// The dialog must also be showing, so a closed dialog never counts its views as shown.
		return dialog.isShowing() && dialog.findViewById(id).isShown();
	}

	private static String text(Dialog dialog, int id) {
		assertTrue(shown(dialog, id));
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}

	private static void assertShows(Activity screen, String url) throws Exception {
		assertEquals(url, shadowOf((WebView) screen.findViewById(R.id.webview_terms)).getLastLoadedUrl());
		try (InputStream page = screen.getAssets().open(url.substring("file:///android_asset/".length()))) {
			// Finding the closing tag means the whole page was read, not just that the file
			// exists.
			assertTrue(new String(page.readAllBytes(), "UTF-8").contains("</html>"));
		}
	}
}
