// Stand-in for Play in-app review's ReviewManager (not served by Maven Central). There is no store
// here: a review flow is granted at once, and launching it opens the app's store page from the
// given activity.
package com.google.android.play.core.review;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.google.android.gms.tasks.Task;

public class ReviewManager {
    ReviewManager() {
    }

    public Task<ReviewInfo> requestReviewFlow() {
        return new Task<>(new ReviewInfo(), null);
    }

    public Task<Void> launchReviewFlow(Activity activity, ReviewInfo reviewInfo) {
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=" + activity.getPackageName())));
            return new Task<>(null, null);
        } catch (RuntimeException e) {
            // Fails if no app opens market links.
            return new Task<>(null, e);
        }
    }
}
