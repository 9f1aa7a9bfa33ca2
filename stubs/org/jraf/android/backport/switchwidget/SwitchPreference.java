/*
 * Stand-in for org.jraf.android.backport.switchwidget.SwitchPreference. No served version of the
 * Switch backport has setOnBindListener / OnBindViewListener, which
 * AdvertisementPreferenceFragment calls, so this is our own two-state preference whose widget is
 * the stand-in Switch.
 */
package org.jraf.android.backport.switchwidget;

import android.content.Context;
import android.preference.TwoStatePreference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

/**
 * A two-state preference shown with a Switch. Flipping the Switch toggles the preference through
 * its normal click path, and the bind listener is handed the Switch each time the row is bound.
 */
public class SwitchPreference extends TwoStatePreference {

    public interface OnBindViewListener {
        void onBindView(Switch switchView);
    }

    private OnBindViewListener mOnBindListener;

    private final CompoundButton.OnCheckedChangeListener mSwitchListener =
            new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean checked) {
            if (checked != isChecked()) {
                onClick();
                // When the change is refused the preference keeps its state: show it again.
                if (checked != isChecked()) {
                    buttonView.setChecked(isChecked());
                }
            }
        }
    };

    public SwitchPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnBindListener(OnBindViewListener listener) {
        mOnBindListener = listener;
    }

    @Override
    protected View onCreateView(ViewGroup parent) {
        View view = super.onCreateView(parent);
        ViewGroup widgetFrame = (ViewGroup) view.findViewById(android.R.id.widget_frame);
        Switch switchView = new Switch(getContext());
        // Not focusable, so the list row stays clickable as a whole.
        switchView.setFocusable(false);
        widgetFrame.addView(switchView);
        widgetFrame.setVisibility(View.VISIBLE);
        return view;
    }

    /**
     * No on/off switch texts are set on the Switch, unlike the platform SwitchPreference.
     */
    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        Switch switchView = (Switch) ((ViewGroup) view.findViewById(android.R.id.widget_frame)).getChildAt(0);
        switchView.setOnCheckedChangeListener(null);
        switchView.setChecked(isChecked());
        switchView.setOnCheckedChangeListener(mSwitchListener);
        if (mOnBindListener != null) {
            mOnBindListener.onBindView(switchView);
        }
    }
}
