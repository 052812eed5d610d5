/*
 * Hosts the firmware update flow in a single fragment and lets that fragment take over the back
 * button. On first creation it adds a FirmwareUpdateFragment, passes the launch intent's extras as
 * its arguments and registers it as the BackPressHandler. The action bar's up button is routed
 * through onBackPressed, so both paths reach the handler when one is set.
 */
package com.norletor.kapp.updater;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import com.norletor.kapp.R;

import unnamed.FirmwareUpdateFragment;

public class FirmwareUpdateActivity extends Activity {
	
	public interface BackPressHandler {
		void handleBackPress();
	}

	/**
	 * While null, back presses fall through to the default behaviour.
	 */
	public BackPressHandler backPressHandler;
	
	@Override
	public void onBackPressed() {
		if(backPressHandler != null) {
			backPressHandler.handleBackPress();
		} else {
			super.onBackPressed();
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_firmware_update);
		getActionBar().setDisplayHomeAsUpEnabled(true);

		Intent intent = getIntent();
		FragmentManager fragmentManager = getFragmentManager();

		// The container for the Fragment from this activity's content view
		View container = findViewById(R.id.firmware_update_root);
		if(container != null) {
			// After a restore no new fragment is created, and backPressHandler stays null.
			Fragment fragment = (savedInstanceState != null ? null : new FirmwareUpdateFragment());
			if(fragment != null) {
				// The cast requires FirmwareUpdateFragment to implement BackPressHandler.
				backPressHandler = (BackPressHandler)fragment;
				fragment.setArguments(intent.getExtras());
				fragmentManager.beginTransaction().add(R.id.firmware_update_root, fragment).commit();
			}
		}
		
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()) {
		case android.R.id.home:
			onBackPressed();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

}
