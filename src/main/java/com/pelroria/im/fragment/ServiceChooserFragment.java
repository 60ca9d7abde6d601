/*
 * Shows the available services as a grid of buttons and reports the tapped one to the hosting
 * activity, which must implement Listener. The service list and title come from the constructors,
 * are saved with the instance state and restored in onActivityCreated, with Service.services used
 * when no list is present. Both refresh and onConfigurationChanged post layoutView to the UI
 * thread. layoutView rebuilds the grid in a RelativeLayout, placing each button to the right of
 * the one before it and starting each new row below the first button of the row above.
 */
package com.pelroria.im.fragment;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelroria.im.PelroriaIM;
import com.pelroria.im.R;
import com.pelroria.im.controller.WelcomeActivity;
import com.pelroria.im.model.Service;
import com.pelroria.im.util.ScreenUtils;
import com.pelroria.im.util.TextUtils;
import com.pelroria.im.view.PelroriaButton;
import com.pelroria.im.view.TitleBarStandardView;

public class ServiceChooserFragment extends PelroriaFragment implements View.OnClickListener {

    /** the content view so we can remove the toplevel button list */
    RelativeLayout list_layout;
    TextView topText;

    String[] services;
    String title;

    Listener listener;

    public static interface Listener {
        public void serviceSelected(String service);
    }

    public ServiceChooserFragment() {
    }

    public ServiceChooserFragment(String title) {
        this.title    = title;
    }

    public ServiceChooserFragment(String[] services) {
        this.services = services;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            // Set up the listener
            listener = (Listener)activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement fragment listener for ServiceChooserFragment");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        this.inflater = inflater;

        View view = inflater.inflate(R.layout.fragment_service_chooser, container, false);
        list_layout = (RelativeLayout) view.findViewById(R.id.layout_service_chooser);
        topText = (TextView) view.findViewById(R.id.top_text);

        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // Both fields are restored in onActivityCreated, so a recreated fragment keeps the list
        // and title it was given.
        savedInstanceState.putStringArray("services", services);
        savedInstanceState.putString("title", title);

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (savedInstanceState != null) {
            services = savedInstanceState.getStringArray("services");
            title = savedInstanceState.getString("title");
        }

        // A null or empty list, whether from the no-argument constructor or from restored state,
        // falls back to Service.services.
        if (services == null || services.length == 0)
            services = Service.services;

        refresh();
        updateTitleBar();

    }

    @Override
    public void updateTitleBar() {
        TitleBarStandardView titlebar = getFragmentActivity().showStandardTitleBar();

        if (titlebar != null) {
            // The default title is stored back into the field, so it is also what
            // onSaveInstanceState writes.
            if (TextUtils.isEmpty(title)) {
                title = getString(R.string.select_service);
            }
            titlebar.initialize(this, title);
        }
    }

    @Override
    public String getName() {
        return "ServiceChooser";
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // The row width, and so the number of buttons per row, can differ after the change, so the
        // grid is rebuilt; the delay argument here is 500, against 10 in refresh.
        PelroriaIM.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                layoutView();
            }
        }, 500);

    }

    @Override
    public void refresh() {

        PelroriaIM.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                layoutView();
            }
        }, 10);
    }

    private void layoutView() {
        // The posted runnable can run after the fragment has left its activity, so it stops then
        // instead of touching views and resources.
        if (isDetached() || !isAdded())
            return;

        if (getActivity() == null)
            return;

        if (getActivity() instanceof WelcomeActivity) {
            // Only a list holding just "fbim" gets the Facebook welcome text.
            if (services.length == 1 && ("fbim".equals(services[0]))) {
                topText.setText(getActivity().getString(R.string.welcome_text_facebook));
            } else {
                topText.setText(getActivity().getString(R.string.welcome_text));
            }
            topText.setPadding(0, 0, 0, ScreenUtils.toPixels(12));
        } else {
            topText.setText(getActivity().getString(R.string.choose_service));
            topText.setPadding(0, ScreenUtils.toPixels(12), 0, ScreenUtils.toPixels(12));
        }

        list_layout.removeAllViews();

        int availableWidth = list_layout.getWidth();
        // Before the layout is measured, getWidth returns 0, so the left panel width minus 20 dp
        // of padding on each side is used instead.
        if (availableWidth < 50) {
            availableWidth = ScreenUtils.getLeftPanelWidth() - ScreenUtils.toPixels(20) * 2;
        }

        int buttonWidth = ScreenUtils.toPixels(90);
        // Each button takes its width plus a 5 dp margin on each side; at a scale of 1 px per dp,
        // a width of 400 gives 400 / 100 = 4 buttons per row.
        int numPerRow = (int)Math.floor(availableWidth / (buttonWidth + ScreenUtils.toPixels(5) * 2));
        int ct = 0;
        int lastBelow = -1;

        for (String service : services) {

            PelroriaButton button = (PelroriaButton)inflater.inflate(R.layout.beejivebutton_long, list_layout, false);
            button.setCompoundDrawablesWithIntrinsicBounds(0, Service.imageResource(service), 0, 0);
            button.setText(Service.shortName(service));
            button.setId(ct + 1); // cannot be zero
            button.setOnClickListener(this);
            // onClick reads the service string back from this tag.
            button.setTag(service);

            RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(buttonWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
            param.setMargins(ScreenUtils.toPixels(5), ScreenUtils.toPixels(5), ScreenUtils.toPixels(5), ScreenUtils.toPixels(5));
            button.setLayoutParams(param);

            if (ct == 0) {
                param.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            } else if (ct % numPerRow != 0) {
                // The previous button has id ct, because ids are ct + 1. In rows after the first,
                // the BELOW rule also keeps the button level with its row.
                param.addRule(RelativeLayout.RIGHT_OF, ct);

                if (lastBelow != -1) {
                    param.addRule(RelativeLayout.BELOW, lastBelow);
                }
            } else {
                // This is the id of the first button in the previous row. With 4 per row, ct 4
                // gives 1 (the button at ct 0) and ct 8 gives 5 (the button at ct 4).
                lastBelow = ct - numPerRow + 1;
                param.addRule(RelativeLayout.BELOW, lastBelow);
            }

            list_layout.addView(button);
            ct++;
        }
    }

    @Override
    public void onClick(View view) {
        // The listener set in onAttach receives the raw service string.
        String service = (String)view.getTag();
        listener.serviceSelected(service);
    }


}
