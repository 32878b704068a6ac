/*
 * Carries a boxed Boolean success flag, which can also be null.
 */
package com.obmeza.android.events;

public class FacebookUpdateUserDataEnded {
    public final Boolean success;

    public FacebookUpdateUserDataEnded(Boolean success) {
        this.success = success;
    }
}
