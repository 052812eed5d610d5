/*
 * Shows the connected board's stored details as a read-only list of heading and value rows. Each
 * time the screen comes to the front, onResume reads the board from the shared session settings,
 * refills items and notifies adapter, which renders each InfoItem into an inflated row. With no
 * board it shows a placeholder label and hides the list instead.
 */
package com.norletor.kapp.screens;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.norletor.kapp.R;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import unnamed.AppUtils;
import unnamed.PackedVersion;
import unnamed.SessionManager;
import unnamed.SessionManager.BoardInfo;
import unnamed.SessionManager.SessionSettings;

/**
 * <p>
 * A screen to display information about the board.
 * </p><p>
 * These are read-only values.
 * </p>
 */
public class DiagnosticsInfoScreen extends Activity {

	private ListView infoList;
	/**
	 * Backing rows for adapter, replaced in full on each onResume that finds a board.
	 */
	private List<InfoItem> items = new ArrayList<>();
	private InfoAdapter adapter = new InfoAdapter();

	final class InfoItem {

		String heading;
		String value;

		InfoItem(String xheading, String xvalue) {
			heading = xheading;
			value = xvalue;
		}
	}


	final class InfoAdapter extends BaseAdapter {

		@Override
		public final int getCount() { return items.size(); }

		@Override
		public final Object getItem(int position) { return items.get(position); }

		/**
		 * Every row reports id 0, so the list cannot tell rows apart by id.
		 */
		@Override
		public final long getItemId(int position) { return 0; }

		@SuppressLint("InflateParams")
		@Override
		public final View getView(int position, View convertView, ViewGroup parent) {
			// Reuses a recycled row view when the list supplies one and inflates a new row only
			// when convertView is null.
			View vp = convertView;

			if (vp == null) {
				LayoutInflater li = LayoutInflater.from(DiagnosticsInfoScreen.this);
				vp = li.inflate(R.layout.widget_diagnostic_info_item, null);
			}

			InfoItem item = items.get(position);
			((TextView) vp.findViewById(R.id.diagnostic_info_item_heading)).setText(item.heading);
			((TextView) vp.findViewById(R.id.diagnostic_info_item_value)).setText(item.value);

			return vp;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_diagnostic_info);

		ActionBar ab = getActionBar();
		if (ab != null) {
			ab.setDisplayHomeAsUpEnabled(true);
		}

		infoList = (ListView) findViewById(R.id.diagnostic_info_list);
		infoList.setAdapter(adapter);
		// Disabling the list keeps its rows from reacting to taps, matching the read-only content.
		infoList.setEnabled(false);
	}

	@Override
	public boolean onNavigateUp() {
		finish();
		return true;
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Read on every resume rather than once in onCreate, so the list reflects any board change
		// made while this screen was in the background.
		SessionSettings settings = SessionManager.SessionManagerHolder.getInstance().getSettings();
		BoardInfo board = settings.board;

		if (board == null) {
			findViewById(R.id.diagnostic_info_no_info_label).setVisibility(View.VISIBLE);
			infoList.setVisibility(View.GONE);
		} else {

			Date timestamp    = new Date(board.timestamp);
			String id      	  = board.id;
			int width     	  = board.width;
			int height    	  = board.height;
			String serial 	  = board.serial;
			long firmware 	  = board.firmware;
			long model    	  = board.model;

			findViewById(R.id.diagnostic_info_no_info_label).setVisibility(View.GONE);
			infoList.setVisibility(View.VISIBLE);


			// Build the list elements from the board information;
			// the below items are displayed as fields in the UI

			String info_date = AppUtils.formatDateTime(getApplicationContext(), timestamp);
			String info_id = id;
			String fmt = getString(R.string.board_dimensions_mm_format);
			// Width and height are divided by 10.0 before formatting, so a width of 2105 reaches
			// the format string as 210.5.
			String info_dimension = String.format(Locale.getDefault(), fmt, width/10.0, height/10.0);
			String info_serial = serial;
			String info_model = model+"";
			// The long value is narrowed to int before formatting, so only its low 32 bits are
			// passed on.
			String info_firmware = PackedVersion.formatVersion((int) firmware);

			// Clearing first stops repeated resumes from appending a second copy of every row.
			items.clear();
			items.add(new InfoItem(getString(R.string.date), info_date));
			items.add(new InfoItem(getString(R.string.board_id), info_id));
			items.add(new InfoItem(getString(R.string.dimensions), info_dimension));
			items.add(new InfoItem(getString(R.string.serial_number), info_serial));
			items.add(new InfoItem(getString(R.string.model_number), info_model));
			items.add(new InfoItem(getString(R.string.firmware_version), info_firmware));
			adapter.notifyDataSetChanged();

		}

		AppUtils.initEvernote(this);
	}
}
