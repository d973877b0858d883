/*
 * Describes one settings row: drawable and string resource ids, a switch state, and an optional
 * listener whose presence makes the adapter show a switch.
 */
package com.syvavio.android.ha.ui.setting;

import android.widget.CompoundButton;

public class SettingConfig {

    public int iconId;
    public int titleId;
    public boolean isChecked;
    public CompoundButton.OnCheckedChangeListener onCheckedChangeListener;

    /**
     * Leaves isChecked false and the listener null, so the row shows no switch.
     */
    public SettingConfig(int iconId, int titleId) {
        this(iconId, titleId, Boolean.FALSE, null);
    }

    public SettingConfig(int iconId, int titleId, Boolean isChecked,
            CompoundButton.OnCheckedChangeListener onCheckedChangeListener) {
        this.iconId = iconId;
        this.titleId = titleId;
        // The Boolean is unboxed here, so passing null throws NullPointerException.
        this.isChecked = isChecked;
        this.onCheckedChangeListener = onCheckedChangeListener;
    }
}
