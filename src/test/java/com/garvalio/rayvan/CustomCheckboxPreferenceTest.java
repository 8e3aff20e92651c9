/*
 * Checks that CustomCheckboxPreference's onBindViewHolder clears single-line mode on a row's title
 * view. It also checks that binding a row with no title view neither fails nor changes the checked
 * state. Rows are plain LinearLayouts built in code and wrapped by PreferenceViewHolder's test
 * factory. The preference is made in the app theme with its preference theme overlay.
 */
package com.garvalio.rayvan;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.support.v7.preference.PreferenceViewHolder;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CustomCheckboxPreferenceTest {

    /** The app theme with its preferenceTheme overlay, as PreferenceFragmentCompat applies it. */
    private static Context preferenceContext() {
        Context themed = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme);
        TypedValue value = new TypedValue();
        // The overlay's resource id comes back in value.resourceId; the true argument follows
        // references through to the final value.
        themed.getTheme().resolveAttribute(android.support.v7.preference.R.attr.preferenceTheme, value, true);
        return new ContextThemeWrapper(themed, value.resourceId);
    }

    @Test
    public void titleWrapsOntoSeveralLines() {
        Context context = preferenceContext();
        LinearLayout row = new LinearLayout(context);
        TextView title = new TextView(context);
        // android.R.id.title is the id binding looks up. The view starts single-line so a change
        // can be seen.
        title.setId(android.R.id.title);
        title.setSingleLine(true);
        row.addView(title);

        new CustomCheckboxPreference(context).onBindViewHolder(PreferenceViewHolder.createInstanceForTests(row));

        assertFalse(title.isSingleLine());
    }

    @Test
    public void layoutWithoutTitleBinds() {
        Context context = preferenceContext();
        // The row has no child views at all, so binding finds no title.
        LinearLayout row = new LinearLayout(context);
        CustomCheckboxPreference preference = new CustomCheckboxPreference(context);
        preference.setChecked(true);

        preference.onBindViewHolder(PreferenceViewHolder.createInstanceForTests(row));

        assertTrue(preference.isChecked());
    }
}
