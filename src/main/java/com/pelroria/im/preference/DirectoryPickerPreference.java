/*
 * A preference that makes itself its own click listener, whatever constructor built it, so that a
 * click goes to pickFolder and is reported as handled.
 */
package com.pelroria.im.preference;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;

import com.pelroria.im.Constants;

import java.io.File;

public class DirectoryPickerPreference extends Preference implements Constants, Preference.OnPreferenceClickListener {
	
	int PICK_FOLDER_RESULT_CODE = 1111;
	
	public DirectoryPickerPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public DirectoryPickerPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public DirectoryPickerPreference(Context context) {
        super(context);
        init();
    }

    /**
     * All three constructors call this, so the listener is set whether the preference is inflated
     * from XML or created in code.
     */
    private void init() {
        setOnPreferenceClickListener(this);
    }

	@Override
	public boolean onPreferenceClick(Preference preference) {
		pickFolder(new File(""));
		// Returning true tells the framework the click was consumed and needs no further handling.
		return true;
	}
	
	// folder picking is not implemented
	void pickFolder(File aFolder) {
	}
	
}
