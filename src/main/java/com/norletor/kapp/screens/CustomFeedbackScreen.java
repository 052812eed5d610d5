/*
 * Replaces the feedback library's label and error texts with this app's localized strings, then
 * customizes the library's feedback form. onCreate must set the texts before calling the base
 * onCreate, which builds the form. getLayoutView gives a fixed set of the form's child views their
 * numeric ids as content descriptions and turns off the fullscreen input editor on four text
 * fields. configureFeedbackView prefills the comments field with board details read from the
 * shared session settings.
 */
package com.norletor.kapp.screens;

import android.os.Bundle;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.norletor.kapp.R;

import java.io.IOException;

import net.hockeyapp.android.FeedbackActivity;
import net.hockeyapp.android.Strings;
import net.hockeyapp.android.views.FeedbackView;

import unnamed.PackedVersion;
import unnamed.SessionManager;
import unnamed.SessionManager.SessionSettings;

/**
 * An activity for sending feedback.
 */
public class CustomFeedbackScreen extends FeedbackActivity {

	/**
	 * Looks up the app string resource res and registers its text with the library's Strings table
	 * under key id, replacing the library's own text for that key.
	 */
	private void showMessage(int id, int res) { Strings.set(id, getString(res)); }

	/**
	 * Initialize the UI.
	 *
	 * The feedback view's internal ids are exposed as content descriptions so that
	 * its fields can be identified.
	 */
	@Override
	public final ViewGroup getLayoutView() {
		// The base class builds the form, and every child lookup below relies on the form
		// containing a view for each listed id.
		final FeedbackView feedback = (FeedbackView) super.getLayoutView();

		if (feedback != null) {
			final EditText email    = (EditText) feedback.findViewById(8194);
			final EditText summary  = (EditText) feedback.findViewById(8198);
			final EditText name     = (EditText) feedback.findViewById(8196);
			final EditText comments = (EditText) feedback.findViewById(8200);

			feedback.findViewById(8192).setContentDescription("8192");
			feedback.findViewById(8194).setContentDescription("8194"); // Email Edit Text
			feedback.findViewById(8196).setContentDescription("8196"); // Name Edit Text
			feedback.findViewById(8198).setContentDescription("8198"); // Summary Edit Text
			feedback.findViewById(8200).setContentDescription("8200"); // Comments Edit Text
			feedback.findViewById(8201).setContentDescription("8201");
			feedback.findViewById(8208).setContentDescription("8208");
			feedback.findViewById(8209).setContentDescription("8209");

			feedback.findViewById(131088).setContentDescription("131088");
			feedback.findViewById(131089).setContentDescription("131089");
			feedback.findViewById(131090).setContentDescription("131090");
			feedback.findViewById(131091).setContentDescription("131091");

			feedback.findViewById(131092).setContentDescription("131092");
			feedback.findViewById(131093).setContentDescription("131093");
			feedback.findViewById(131094).setContentDescription("131094");
			feedback.findViewById(131095).setContentDescription("131095");

			email.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI); // To get rid of the fullscreen editor
			name.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI); // To get rid of the fullscreen editor
			summary.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI); // To get rid of the fullscreen editor
			comments.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI); // To get rid of the fullscreen editor

		}

		return feedback;
	}

	/**
	 * Initialize the UI showing the technical information which the user can then edit.
	 */
	@Override
	protected final void configureFeedbackView(boolean orientationLandscape) {
		// The base call must run first because it sets up the form views that the code below reads
		// and overwrites.
		super.configureFeedbackView(orientationLandscape);

		// Only in landscape is the text of view 8192 replaced with the last-updated string.
		if (orientationLandscape) {
			((TextView) findViewById(8192)).setText(R.string.last_updated);
		}

		try {
			if (false) {
				throw (IOException) null;
			}
			// The prefill is rebuilt on each call and replaces whatever the comments field held.
			final EditText editComment = (EditText) findViewById(8200);
			final SessionSettings session = SessionManager.SessionManagerHolder.getInstance().getSettings();
			final StringBuffer components = new StringBuffer();

			// Builds a header line, then one "label: value" line each for serial, model and
			// formatted firmware when the session has board data. With no board the result is just
			// the header, a blank line and the comments heading, e.g. "Technical info:\n\nCustomer
			// comments:\n" if the strings read that way.
			components.append(getString(R.string.user_info_technical_info)).append(':').append('\n');
			if (session.board != null) {
				components.append(getString(R.string.user_info_serial_number))
						.append(": ")
						.append(session.board.serial)
						.append('\n')
						.append(getString(R.string.user_info_model_number))
						.append(": ")
						.append(session.board.model)
						.append('\n')
						.append(getString(R.string.user_info_firmware_version))
						.append(": ")
						.append(PackedVersion.formatVersion(session.board.firmware))
						.append('\n');
			}
			components.append('\n').append(getString(R.string.user_info_customer_comments)).append(':').append('\n');

			editComment.setText(components.toString());
		} catch (IOException e) {
			finish();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		// Override the feedback library's label texts before the base class builds its views

		showMessage(1026, R.string.name);
		showMessage(1032, R.string.submit);
		showMessage(1031, R.string.add_attachment);
		showMessage(1034, R.string.refresh);
		showMessage(1033, R.string.reply);
		showMessage(1027, R.string.email);
		showMessage(1029, R.string.message);
		showMessage(1028, R.string.subject);


		showMessage(1024, R.string.feedback_failed_title);
		showMessage(1025, R.string.feedback_failed_text);

		showMessage(1035, R.string.feedback_title);
		showMessage(1036, R.string.feedback_generic_error);
		showMessage(1037, R.string.feedback_network_error);
		showMessage(1038, R.string.feedback_subject_error);
		showMessage(1041, R.string.feedback_name_error);
		showMessage(1043, R.string.feedback_text_error);
		showMessage(1039, R.string.feedback_email_error);
		showMessage(1042, R.string.feedback_email_empty_error);
		showMessage(1040, R.string.feedback_error);

		showMessage(1536, R.string.paint_indicator_toast);
		showMessage(1537, R.string.paint_save);
		showMessage(1538, R.string.paint_undo);
		showMessage(1539, R.string.paint_clear);
		showMessage(1540,    R.string.paint_discard);
		showMessage(1541, R.string.paint_no);
		showMessage(1542, R.string.paint_yes);

		super.onCreate(savedInstanceState);

		setTitle(R.string.feedback_and_support);
		// Shows the up arrow in the action bar, which onNavigateUp handles by closing this screen.
		getActionBar().setDisplayHomeAsUpEnabled(true);
	}

	@Override
	public boolean onNavigateUp() {
		// Finishing returns to the screen below this one, and returning true reports the up
		// navigation as handled.
		finish();
		return true;
	}
}
