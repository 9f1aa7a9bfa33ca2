package com.solsavia.randomQuestions;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCompatibility;

/**
 * Host part, not app code: Robolectric turns the platform's compatibility changes on whatever the
 * app targets. A device leaves SharedPreferences' "call listeners with a null key on clear()"
 * (change 119147584) off below Android 11, and the app targets 18, so it is off here too.
 */
@Implements(className = "android.compat.Compatibility", isInAndroidSdk = false)
public class ShadowTargetSdkCompatibility extends ShadowCompatibility {
	private static final long CALLBACK_ON_CLEAR_CHANGE = 119147584L;

	@Implementation
	protected static boolean isChangeEnabled(long changeId) {
		if (changeId == CALLBACK_ON_CLEAR_CHANGE) {
			// The app targets 18, so this gives false and clear() calls no listener with a null
			// key; a target of 30 or above turns it on.
			return RuntimeEnvironment.getApplication().getApplicationInfo().targetSdkVersion >= 30;
		}
		// Every other change keeps Robolectric's own answer.
		return ShadowCompatibility.isChangeEnabled(changeId);
	}
}
