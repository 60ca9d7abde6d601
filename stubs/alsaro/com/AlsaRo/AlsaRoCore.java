// Stand-in for the AlsaRo (renamed mOcean MAST) ad SDK core view: only the members LiveMessenger's
// AlsaRoCoreWrapper and AdapterHunts call.
package com.AlsaRo;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import java.util.Hashtable;

/**
 * Only the Integer constructor keeps a site and zone; the size setters store nothing, and update
 * never reads the custom parameters held here.
 */
public class AlsaRoCore extends RelativeLayout {
	protected Integer siteId;
	protected Integer zoneId;
	private Hashtable<String, String> customParameters;

	public interface MASTOnAdDownload {
		void begin(AlsaRo adView);

		void end(AlsaRo adView);

		void error(AlsaRo adView, String error);
	}

	public AlsaRoCore(Context context) {
		super(context);
	}

	public AlsaRoCore(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public AlsaRoCore(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	protected AlsaRoCore(Context context, boolean expandWrapper, AlsaRoCore expandParent) {
		super(context);
	}

	public AlsaRoCore(Context context, Integer siteId, Integer zoneId) {
		super(context);
		this.siteId = siteId;
		this.zoneId = zoneId;
	}

	public Hashtable<String, String> getCustomParameters() {
		return customParameters;
	}

	public void setCustomParameters(Hashtable<String, String> customParameters) {
		this.customParameters = customParameters;
	}

	public void setMinSizeX(int minSizeX) {
	}

	public void setMaxSizeX(int maxSizeX) {
	}

	public void setMinSizeY(int minSizeY) {
	}

	public void setMaxSizeY(int maxSizeY) {
	}
}
