/*
 * Stand-in for the material-preference library's SwitchPreference, which no registry serves:
 * the platform's android.preference.SwitchPreference does the work.
 */
package com.jenzz.materialpreference;

import android.content.Context;
import android.util.AttributeSet;

public class SwitchPreference extends android.preference.SwitchPreference {

    public SwitchPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
