/*
 * Carries one int message code, fixed at construction in a final field.
 */
package com.obmeza.android.events;

public class ShowLoadingDialogEvent {
    public final int messageCode;

    public ShowLoadingDialogEvent(int messageCode) {
        this.messageCode = messageCode;
    }
}
