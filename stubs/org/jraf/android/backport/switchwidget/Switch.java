/*
 * Stand-in for org.jraf.android.backport.switchwidget.Switch, the Switch backport the app's
 * settings use. Only a 1.0 sources release of that library is served and no served version has
 * the SwitchPreference API the app calls, so the package is written here: the platform Switch
 * under the backport's name.
 */
package org.jraf.android.backport.switchwidget;

import android.content.Context;

public class Switch extends android.widget.Switch {

    /**
     * No AttributeSet constructor, so inflating this from XML fails.
     */
    public Switch(Context context) {
        super(context);
    }
}
