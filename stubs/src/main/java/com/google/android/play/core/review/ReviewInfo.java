// Stand-in for Play in-app review's ReviewInfo (not served by Maven Central): a granted review flow.
package com.google.android.play.core.review;

public class ReviewInfo {
    ReviewInfo() {
    }
}
