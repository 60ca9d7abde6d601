/*
 * Button whose background is a StateListDrawable of grey images, long or short, chosen when the
 * view is built. init reads the layout attributes from the PelroriaButton styleable and passes
 * them to setButtonColor, which picks the long or short drawables by the boolean flag.
 */
package com.pelroria.im.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.util.StateSet;
import android.widget.Button;

import com.pelroria.im.PelroriaIM;
import com.pelroria.im.Constants;
import com.pelroria.im.R;

public class PelroriaButton extends Button implements Constants {

	public PelroriaButton(Context context) {
		super(context);
        init(null);
	}
	
    public PelroriaButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public PelroriaButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs);
    }

    private void init(AttributeSet attrs) {
    	String color = null;
    	String highlight = null;
    	boolean islong = false;
    	
        if (attrs != null) {
	        // Reads the styleable by index: 0 as color, 2 as highlight, and 1 as the long flag,
	        // which defaults to false.
	        TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.PelroriaButton);
	        color = a.getString(0);
	        highlight = a.getString(2);
	        islong = a.getBoolean(1, false);
	        a.recycle();
        }
        
        setButtonColor(color, highlight, islong);
    }
    
    public void setButtonColor(String color, String highlight, boolean islong) {
		int res = islong ? R.drawable.button_grey_long : R.drawable.button_grey;
		int button_grey_long_pressed = islong ? R.drawable.button_grey_long_pressed : R.drawable.button_grey_pressed;
		
		StateListDrawable sld = new StateListDrawable();
		// Pressed and selected share the pressed image. The wildcard entry goes last because a
		// StateListDrawable uses the first state that matches, so placed earlier it would hide the
		// other two.
		sld.addState(new int[] {android.R.attr.state_pressed}, PelroriaIM.getInstance().getResources().getDrawable(button_grey_long_pressed));  
		sld.addState(new int[] {android.R.attr.state_selected }, PelroriaIM.getInstance().getResources().getDrawable(button_grey_long_pressed));  
		sld.addState(StateSet.WILD_CARD, PelroriaIM.getInstance().getResources().getDrawable(res));  

		setBackgroundDrawable(sld);
    }
    
    public void setButtonColor(String color) {
    	setButtonColor(color, null, false);
    }
	
}
