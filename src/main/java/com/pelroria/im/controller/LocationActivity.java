/*
 * Reads the device location from LocationUtil each time the screen resumes or is clicked, and
 * shows it as "latitude, longitude" text. Until a location is known, the text shows the refresh
 * prompt. The confirm button returns the location as the LAT and LNG double extras with RESULT_OK.
 */
package com.pelroria.im.controller;

import android.app.Activity;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.pelroria.im.R;
import com.pelroria.im.util.LocationUtil;
import com.pelroria.im.view.MessageView;

/**
 * Shows the device's current location and returns it (extras LAT, LNG) to the chat that sends it.
 */
public class LocationActivity extends PelroriaActivity implements View.OnClickListener {
	private TextView location_view;
	/**
	 * The last location read; null while none is available, which blocks returning a result.
	 */
	private Location location;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_location);
		location_view = (TextView) findViewById(R.id.mapview);
		location_view.setOnClickListener(this);
		findViewById(R.id.button).setOnClickListener(this);
	}

	@Override
	public void onResume() {
		super.onResume();
		showLocation();
	}

	private void showLocation() {
		// Read again on each resume and click, so the result is the most recent reading.
		location = LocationUtil.getLocation();
		if (location != null) location_view.setText(location.getLatitude() + ", " + location.getLongitude());
		else location_view.setText(R.string.button_location_refresh);
	}

	public void onClick(View view) {
		// Any other click, or the button while no location is known, reads the location again
		// instead of finishing.
		if (view.getId() == R.id.button && location != null) {
			Intent data = new Intent();
			data.putExtra("LAT", location.getLatitude());
			data.putExtra("LNG", location.getLongitude());
			setResult(Activity.RESULT_OK, data);
			finish();
		} else {
			showLocation();
		}
	}

	public MessageView getMessageView() {
		return (MessageView) findViewById(R.id.message_view);
	}

	public View getTopLevelView() {
		return findViewById(R.id.layout);
	}
}
