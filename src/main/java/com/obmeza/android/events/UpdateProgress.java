/*
 * Carries one int progress value, fixed at construction; no range is enforced.
 */
package com.obmeza.android.events;

public class UpdateProgress {
    public final int progress;

    public UpdateProgress(int progress) {
        this.progress = progress;
    }
}
