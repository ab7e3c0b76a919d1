/*
 * Stand-in for the material-preference library's CheckBoxPreference, which no registry serves:
 * the framework's checkbox preference under the library's name, so that settings XML and casts
 * that name it work.
 */
package com.jenzz.materialpreference;

import android.content.Context;
import android.util.AttributeSet;

public class CheckBoxPreference extends android.preference.CheckBoxPreference {
    public CheckBoxPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
