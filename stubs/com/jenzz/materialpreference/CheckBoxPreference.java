/*
 * Stand-in for the material-preference library's CheckBoxPreference, which no registry serves:
 * the platform's android.preference.CheckBoxPreference does the work.
 */
package com.jenzz.materialpreference;

import android.content.Context;
import android.util.AttributeSet;

public class CheckBoxPreference extends android.preference.CheckBoxPreference {

    public CheckBoxPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
