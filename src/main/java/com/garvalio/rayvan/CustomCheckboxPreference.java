/*
 * Works like a standard checkbox preference, except that its title can wrap onto several lines.
 * The constructors only pass their arguments to the superclass. After the normal binding,
 * onBindViewHolder turns off single-line mode on the title view.
 */
package com.garvalio.rayvan;

import android.content.Context;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.PreferenceViewHolder;
import android.util.AttributeSet;
import android.widget.TextView;

public class CustomCheckboxPreference extends CheckBoxPreference {
    public CustomCheckboxPreference(Context context) {
        super(context);
    }

    public CustomCheckboxPreference(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    public CustomCheckboxPreference(Context context, AttributeSet attributeSet, int defStyleAttr) {
        super(context, attributeSet, defStyleAttr);
    }

    public CustomCheckboxPreference(Context context, AttributeSet attributeSet, int defStyleAttr, int defStyleRes) {
        super(context, attributeSet, defStyleAttr, defStyleRes);
    }

    // Allow the title to wrap onto several lines
    @Override
    public final void onBindViewHolder(PreferenceViewHolder viewHolder) {
        super.onBindViewHolder(viewHolder);
        // The title is looked up by android.R.id.title; if the layout has no such view, the result
        // is null and nothing is changed.
        TextView textView = (TextView) viewHolder.findViewById(android.R.id.title);
        if(textView != null) {
            textView.setSingleLine(false);
        }
    }
}
