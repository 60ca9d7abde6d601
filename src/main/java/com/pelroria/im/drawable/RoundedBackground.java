/*
 * Solid-color drawable with rounded corners, its color read from a resource. One constructor
 * rounds every corner equally; the other uses one radius for both top corners and another for both
 * bottom corners.
 */
package com.pelroria.im.drawable;

import android.graphics.drawable.PaintDrawable;

import com.pelroria.im.PelroriaIM;

public class RoundedBackground extends PaintDrawable {

    public RoundedBackground(float radius, int colorResource) {
        super(PelroriaIM.getInstance().getResources().getColor(colorResource));
        this.setCornerRadius(radius);
    }

    public RoundedBackground(float top_radius, float bottom_radius,
            int colorResource) {
        super(PelroriaIM.getInstance().getResources().getColor(colorResource));
        // The eight values are an x and y radius per corner, clockwise from top-left, so the first
        // four cover the top corners and the last four the bottom ones.
        this.setCornerRadii(new float[] { top_radius, top_radius, top_radius,
                top_radius, bottom_radius, bottom_radius, bottom_radius,
                bottom_radius });
    }
}
