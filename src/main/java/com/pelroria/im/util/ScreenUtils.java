/*
 * Measures the display once in init and stores portrait and landscape sizes, density and multipane
 * flags in shared static fields. Later getters pick the portrait or landscape value from the
 * application's current orientation. init must run first: until then every size is 0 and the
 * multipane flags are false.
 */
package com.pelroria.im.util;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import com.pelroria.im.PelroriaIM;

public class ScreenUtils
{
 	public static float SCREEN_DENSITY;

	public static int SCREEN_WIDTH_PORTRAIT;
	public static int SCREEN_HEIGHT_PORTRAIT;

	public static int SCREEN_WIDTH_LANDSCAPE;
	public static int SCREEN_HEIGHT_LANDSCAPE;

	public static int SCREEN_MAX_SIZE;
	public static int SCREEN_MAX_DIALOG_WIDTH;

	public static boolean MULTIPANE_PORTRAIT=false;
	public static boolean MULTIPANE_LANDSCAPE=false;

	public static int SCREEN_LEFT_PANEL_WIDTH_PORTRAIT;
	public static int SCREEN_LEFT_PANEL_WIDTH_LANDSCAPE;
	
	public static int toPixels(float dip)
    {
        // The cast truncates, so density 1.5 and 3 dip give 4.5, returned as 4.
        return (int)(SCREEN_DENSITY*dip);
    }
	
	public static float toPixelsF(float dip)
    {
        return SCREEN_DENSITY*dip;
    }
	
	public static boolean isLandscape(){
		return (PelroriaIM.getInstance().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE);
	}
	public static boolean isPortrait(){
		// Square counts as portrait. An undefined orientation is neither, so the getters below
		// return landscape values and showMultipanel returns false.
		return (PelroriaIM.getInstance().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT 
				|| PelroriaIM.getInstance().getResources().getConfiguration().orientation == Configuration.ORIENTATION_SQUARE);
	}
	public static int getScreenWidth(){
		return isPortrait() ? SCREEN_WIDTH_PORTRAIT : SCREEN_WIDTH_LANDSCAPE; 
	}
	public static int getLeftPanelWidth(){
		return isPortrait() ? SCREEN_LEFT_PANEL_WIDTH_PORTRAIT : SCREEN_LEFT_PANEL_WIDTH_LANDSCAPE; 
	}
	public static int getScreenHeight(){
		return isPortrait() ? SCREEN_HEIGHT_PORTRAIT : SCREEN_HEIGHT_LANDSCAPE; 
	}
	/**
	 * Display height minus the top offset of the content view.
	 */
	public static int getContentHeight(Activity activity)
	{
		int paddingTop = activity.getWindow().findViewById(android.R.id.content).getTop();
		Display display = ((WindowManager)activity.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		// The content view's top offset is taken away so only the area below it is counted.
		int height=display.getHeight()-paddingTop;
		return height;
	}
	
	public static int getContentWidth(Activity activity){
	Display display = ((WindowManager)activity.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
	int width=display.getWidth();
	return width;
}
	public static int getMinScreenWidth(){
		return Math.min(SCREEN_WIDTH_PORTRAIT, SCREEN_WIDTH_LANDSCAPE);
	}
	public static int getMinScreenHeight(){
		return Math.min(SCREEN_HEIGHT_PORTRAIT, SCREEN_HEIGHT_LANDSCAPE);
	}
	public static int getMaxScreenWidth(){
		return Math.max(SCREEN_WIDTH_PORTRAIT, SCREEN_WIDTH_LANDSCAPE);
	}
	public static int getMinContentWidth(Activity activity){
		// Mixes the current display width with the content height, so the answer depends on the
		// orientation at call time.
		return Math.min(getContentWidth(activity), getContentHeight(activity));
	}
	
	public static boolean showMultipanel() {
		return (( isLandscape() && MULTIPANE_LANDSCAPE) ||(isPortrait()&& MULTIPANE_PORTRAIT ));
	}
	
	public static void init(Activity activity) {
		DisplayMetrics dm = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(dm);			
			
		// The larger side is always portrait height, however the device is held. For example,
		// 1920x1080 gives portrait 1080 wide by 1920 high and landscape 1920 by 1080.
		SCREEN_HEIGHT_PORTRAIT = Math.max(dm.widthPixels, dm.heightPixels);
		SCREEN_WIDTH_PORTRAIT = Math.min(dm.widthPixels, dm.heightPixels);
		SCREEN_HEIGHT_LANDSCAPE = SCREEN_WIDTH_PORTRAIT;
		SCREEN_WIDTH_LANDSCAPE = SCREEN_HEIGHT_PORTRAIT;
		
		SCREEN_MAX_SIZE = SCREEN_HEIGHT_PORTRAIT;
		
		// Falls back to 1.0 when no positive density is reported. It is set before the toPixels
		// calls below, which would otherwise use the old value.
		SCREEN_DENSITY = (dm.density > 0 ? dm.density : 1.0f); 

		SCREEN_MAX_DIALOG_WIDTH = ScreenUtils.toPixels(500);
		
		// At density 2.0, 850 dip is 1700 px, so a 1920 px landscape width turns multipane on and
		// a 1080 px portrait width does not. These flags are only ever set true, so a later init
		// never clears them.
		if(ScreenUtils.SCREEN_WIDTH_LANDSCAPE > ScreenUtils.toPixels(850)){
			MULTIPANE_LANDSCAPE=true;
		}
		if(ScreenUtils.SCREEN_WIDTH_PORTRAIT > ScreenUtils.toPixels(850)){
			MULTIPANE_PORTRAIT=true;
		}
		
		// With multipane on, the left panel is 320 dip, which is 640 px at density 2.0. Otherwise
		// it takes the full width.
		SCREEN_LEFT_PANEL_WIDTH_PORTRAIT = MULTIPANE_PORTRAIT ? ScreenUtils.toPixels(320) : SCREEN_WIDTH_PORTRAIT;
		SCREEN_LEFT_PANEL_WIDTH_LANDSCAPE = MULTIPANE_LANDSCAPE ? ScreenUtils.toPixels(320) : SCREEN_WIDTH_LANDSCAPE;
		
		if (Log.debugEnabled())
			Log.d("screen" +
						" [w=" + dm.widthPixels + 
						", h=" + dm.heightPixels +
						", d=" + SCREEN_DENSITY +
						", mpp=" + MULTIPANE_PORTRAIT +
						", mpl=" + MULTIPANE_LANDSCAPE + 
						"]"
				);		
	}
}
