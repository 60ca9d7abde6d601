/*
 * An ad view that adds a fixed set of standard ad sizes to AlsaRoCore. Most constructors pass
 * straight to the parent. The size-taking constructor turns the chosen size into a "format" custom
 * parameter and pins both the minimum and maximum width and height to that size.
 */
package com.AlsaRo;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;

import java.util.Hashtable;

public class AlsaRoCoreWrapper extends AlsaRoCore
{
	/**
	 * Set only by the size-taking constructor; it stays null when any other constructor is used.
	 */
	public AdSize theAdSize;

	public enum AdSize
	{
		BANNER_320x50,
		IAB_MRECT_300x250,
		IAB_BANNER_468x60,
		IAB_LEADERBOARD_728x90,
		IAB_WIDE_SKYSCRAPER_160x600,
		IAB_SKYSCRAPER_120x600
	}

	public AlsaRoCoreWrapper(Context context)
	{
		super(context);
	}

	public AlsaRoCoreWrapper(Context context,
			AttributeSet attrs,
			int defStyle)
	{
		super(context, attrs, defStyle);
	}

	public AlsaRoCoreWrapper(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	protected AlsaRoCoreWrapper(Context context,
			boolean expandWrapper,
			AlsaRoCore expandParent)
	{
		super(context, expandWrapper, expandParent);
	}

	public AlsaRoCoreWrapper(Context context, Integer siteId, Integer zoneId)
	{
		super(context, siteId, zoneId);

	}

	/**
	 * Keeps any custom parameters the parent already holds and only overwrites "format". For
	 * example, IAB_MRECT_300x250 stores format "300x250" and sets both minimum and maximum X to
	 * 300 and both minimum and maximum Y to 250.
	 */
	public AlsaRoCoreWrapper(Context context, Integer siteId, Integer zoneId, AdSize adSIZE)
	{
		super(context, siteId, zoneId);
		Log.v("Created", "Created with AdSize parameter");
		this.theAdSize = adSIZE;

		Hashtable<String, String> customParams = this.getCustomParameters();

		if (customParams == null)
		{
			customParams = new Hashtable<String, String>();
		}

		// These zeros are only defaults, since every enum constant sets both values in the switch.
		int sizeX = 0;
		int sizeY = 0;


		// Request the matching ad format and pin the view to its exact size
		switch (theAdSize)
		{

		case BANNER_320x50:
			customParams.put("format", "320x50");
			Log.v("format", "320x50");
			sizeX = 320;
			sizeY = 50;

			break;
		case IAB_MRECT_300x250:
			customParams.put("format", "300x250");
			Log.v("format", "300x250");
			sizeX = 300;
			sizeY = 250;
			break;
		case IAB_BANNER_468x60:
			customParams.put("format", "468x60");
			Log.v("format", "468x60");
			sizeX = 468;
			sizeY = 60;
			break;
		case IAB_LEADERBOARD_728x90:
			customParams.put("format", "728x90");
			Log.v("format", "728x90");
			sizeX = 728;
			sizeY = 90;
			break;
		case IAB_WIDE_SKYSCRAPER_160x600:
			customParams.put("format", "160x600");
			Log.v("format", "160x600");
			sizeX = 160;
			sizeY = 600;
			break;
		case IAB_SKYSCRAPER_120x600:
			customParams.put("format", "120x600");
			Log.v("format", "120x600");
			sizeX = 120;
			sizeY = 600;
			break;
		}
		// The parameters are written back here because a new table may have been made above.
		// Setting the minimum and maximum to the same values gives the view one exact size.
		this.setCustomParameters(customParams);
		this.setMinSizeX(sizeX);
		this.setMaxSizeX(sizeX);
		this.setMinSizeY(sizeY);
		this.setMaxSizeY(sizeY);
	}



}
