// Stand-in for Crashlytics Answers (an analytics service, not rebuilt): events go nowhere.
package com.crashlytics.android.answers;

public final class Answers {
    private static final Answers INSTANCE = new Answers();

    private Answers() {
    }

    public static Answers getInstance() {
        return INSTANCE;
    }

    public void logPurchase(PurchaseEvent event) {
    }
}
