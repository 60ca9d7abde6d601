/*
 * State-list background of plain rectangles: the highlight color when pressed or selected, the
 * normal color otherwise. A color resource id of zero or below, including the -1 passed by the
 * one-argument constructor, means the current theme's list highlight color, looked up by name.
 * onStateChange also sets a SRC_ATOP color filter each time the state changes.
 */
package com.pelroria.im.drawable;

import android.graphics.PorterDuff;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.util.StateSet;

import com.pelroria.im.PelroriaIM;
import com.pelroria.im.preference.Preferences;

public class SelectBackground extends StateListDrawable {

    int normal_resource;
    int higlight_resource;

    public SelectBackground(int normal_color_resource) {
        this(normal_color_resource, -1);
    }

    public SelectBackground(int normal_color_resource, int highlight_color_resource) {
        super();

        this.normal_resource = normal_color_resource;
        this.higlight_resource = highlight_color_resource;

        ShapeDrawable s1 = new ShapeDrawable(new RectShape());
        ShapeDrawable s2 = new ShapeDrawable(new RectShape());
        ShapeDrawable s3 = new ShapeDrawable(new RectShape());

        s1.getPaint().setColor(getColor(highlight_color_resource));
        s2.getPaint().setColor(getColor(highlight_color_resource));
        s3.getPaint().setColor(getColor(normal_color_resource));

        // StateListDrawable uses the first matching entry, so pressed comes before selected, and
        // the wildcard catches every other state.
        this.addState(new int[] { android.R.attr.state_pressed }, s1);
        this.addState(new int[] { android.R.attr.state_selected }, s2);
        this.addState(StateSet.WILD_CARD, s3);
    }

    /**
     * Each state in the array sets the filter in turn, so the last entry decides the color; an
     * empty array leaves the filter unchanged.
     */
    @Override
    protected boolean onStateChange(int[] states) {
        for (int state : states) {
            if (state == android.R.attr.state_selected
                    || state == android.R.attr.state_pressed) {
                // Same theme fallback as getColor: ids of zero or below resolve
                // theme_<theme>_list_highlight by name.
                int color = (higlight_resource <= 0 ? PelroriaIM.getInstance()
                        .getResources()
                        .getIdentifier(
                                "theme_" + Preferences.getTheme() + "_list_highlight",
                                "color", PelroriaIM.getInstance().getPackageName())
                        : higlight_resource);

                super.setColorFilter(PelroriaIM.getInstance().getResources()
                        .getColor(color), PorterDuff.Mode.SRC_ATOP);

            } else {
                super.setColorFilter(PelroriaIM.getInstance().getResources()
                        .getColor(normal_resource), PorterDuff.Mode.SRC_ATOP);
            }
        }

        return super.onStateChange(states);
    }

    /**
     * Turns a resource id into a color value; for a theme T, an id of -1 looks up
     * theme_T_list_highlight. If no such color exists, getIdentifier returns 0 and getColor throws
     * Resources.NotFoundException.
     */
    int getColor(int colorResource) {
        int res = (colorResource <= 0 ? PelroriaIM.getInstance()
                .getResources()
                .getIdentifier(
                        "theme_" + Preferences.getTheme() + "_list_highlight", "color",
                        PelroriaIM.getInstance().getPackageName()) : colorResource);

        return PelroriaIM.getInstance().getResources().getColor(res);
    }
}
