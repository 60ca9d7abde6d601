/*
 * Rotates ads inside a layout that must sit in a PelroriaFragmentActivity. startRotation asks
 * AdManager for a ration and posts it to the app's handler. handleRation then shows a house ad
 * when there is no ration, moves to the next rollover ration when no adapter applies, or has the
 * adapter fetch an ad on the UI thread. adReturned shows a fetched view and schedules the next
 * rotation on a single-thread scheduler after AdManager's cycle time; rollover_idx counts the
 * fallbacks tried within one rotation.
 */
package com.pelroria.im.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.pelroria.im.PelroriaIM;
import com.pelroria.im.R;
import com.pelroria.im.ads.AdManager;
import com.pelroria.im.ads.Adapter;
import com.pelroria.im.ads.Ration;
import com.pelroria.im.controller.PelroriaFragmentActivity;
import com.pelroria.im.util.Log;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class AdView extends RelativeLayout {

	/**
	 * Pending scheduled rotation; null when none is pending.
	 */
	private ScheduledFuture rotation;
    private final ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);
    /**
     * Index of the last rollover ration tried; -1 means none yet, so the first rollover asks for
     * index 0.
     */
    private int rollover_idx = -1;

	public AdView(Context context) {
		super(context);
	}

	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public AdView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public void onFinishInflate() {
		super.onFinishInflate();
		if (!(getContext() instanceof PelroriaFragmentActivity)) Log.e("AdView", "AdView MUST RESIDE IN PelroriaFragmentActivity");
	}
	
	public void showAd(View view) {
		if (Log.debugEnabled()) Log.d("AdView", "showAd, view: "+view);		
		// Only one ad is shown at a time; the new view fills the layout and is centred.
		removeAllViews();

		LayoutParams layoutParams = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		layoutParams.addRule(CENTER_IN_PARENT);
		
		addView(view, layoutParams);
	}

	public void startRotation() {
		stopRotation();
		
		rollover_idx = -1;
		rotateAd(); 
	}

	public void stopRotation() {
		// cancel(false) does not interrupt a rotation that is already running.
		if (rotation!=null) rotation.cancel(false);
		rotation = null;
	}

	public boolean isActivityActive() {
		return (getActivity()!=null && getActivity().isActive());
	}

	public PelroriaFragmentActivity getActivity() {
		// Assumes the context is a PelroriaFragmentActivity, which onFinishInflate checks only by
		// logging.
		return (PelroriaFragmentActivity)getContext();
	}

	public void forceAdRotation() {
		startRotation();
	}

	private void scheduleAdRotation(int seconds) {
		// A new rotation is scheduled only when none is pending, so repeated calls from adReturned
		// or showHouseAd do not stack timers.
		if (rotation == null || rotation.isDone()) {
			if (Log.debugEnabled()) Log.d("AdView", "scheduleAdRotation in "+seconds);
	        rotation = scheduler.schedule(new Runnable() {
	            public void run() { rotateAd(); }
	        }, seconds, TimeUnit.SECONDS);
		}
	}

	private void rotateAd() {
		if (Log.debugEnabled()) Log.d("AdManager", "rotatAd");
		PelroriaIM.getInstance().getHandler().post(new HandleRationRunnable(AdManager.getInstance().getRation())); 
		
		// check for changes to config
		AdManager.getInstance().checkNewConfig();
	}
	
	public void rollover() {
		rollover_idx++;
		if (Log.debugEnabled()) Log.d("AdManager", "rollover, idx: "+rollover_idx);
		PelroriaIM.getInstance().getHandler().post(new HandleRationRunnable(AdManager.getInstance().getRollover(rollover_idx)));
	}

	public void adReturned(final View view) {
		if (Log.debugEnabled()) Log.d("AdView", "adReturned, isActivityActive? "+isActivityActive()+", view: "+view);
		// The next rotation is scheduled before the view is shown; if the activity is inactive,
		// rotation stops and the view is never added.
		if (isActivityActive()) {
			rotateAtInterval();
			getActivity().runOnUiThread(new Runnable() {
                 public void run() { showAd(view); } 
             }); 
		} else {
			stopRotation();
		}
	}

	private void rotateAtInterval() {
		// Each shown ad starts the rollover count afresh for the next rotation.
		rollover_idx = -1;
		scheduleAdRotation(AdManager.getInstance().getCycleTime());
	}

	private void showHouseAd() {
		View view = new ImageView(getContext());
		((ImageView)view).setBackgroundResource(R.drawable.ha);
		
		view.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				AdManager.removeAdClick(v);
			}
		});

		showAd(view);
		rotateAtInterval();
	}
	
	private void handleRation(Ration ration) {
		if (Log.debugEnabled()) Log.d("AdManager", "handleRation: "+ration);
		
		if (!isActivityActive()) stopRotation();

		if (ration == null) {
			showHouseAd();
		} else {
			final Adapter adapter = AdManager.getInstance().getAdapter(ration, AdView.this);
			// Rolling over increments rollover_idx and posts AdManager's rollover ration for that
			// index, which comes back through handleRation. After a fresh rotation, the first
			// rollover asks for index 0 and the next for 1.
			if (adapter == null || !adapter.shouldUseNetwork()) {
				rollover();
			} else {
				PelroriaIM.getInstance().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						adapter.fetchAd();
					}
				});
			}
		}
	}
	
	class HandleRationRunnable implements Runnable {
		Ration ration;
		public HandleRationRunnable(Ration ration) {
			this.ration = ration;
		}
		public void run() {
			handleRation(ration); 
		}
	}

}
