// Stand-in for Play in-app review's ReviewManagerFactory (not served by Maven Central).
package com.google.android.play.core.review;

import android.content.Context;

public final class ReviewManagerFactory {
    private ReviewManagerFactory() {
    }

    public static ReviewManager create(Context context) {
        // The context is unused here, unlike Play's factory.
        return new ReviewManager();
    }
}
