/*
 * Robolectric tests for two helpers. The first is isValidMap, which accepts null or maps of null,
 * String, Int, Float, Double, Boolean and Date values up to a size limit. The second is
 * VisibilityListener, which on an animator's start makes its AnimatedView visible and calls the
 * view's start listener.
 */
package app

import android.animation.ValueAnimator
import android.view.View
import org.robolectric.RuntimeEnvironment
import app.animation.AnimatedView
import app.animation.VisibilityListener
import app.validation.isValidMap
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class Part002Test {
    @Test
    fun mapValidation() {
        assertTrue(isValidMap(null))
        assertTrue(isValidMap(hashMapOf()))
        assertTrue(isValidMap(hashMapOf("s" to "a", "i" to 1, "f" to 1f, "d" to 1.0, "b" to true, "t" to Date(), "n" to null)))
        // Long values and lists are rejected, even though Int values pass.
        assertFalse(isValidMap(hashMapOf("l" to 1L)))
        assertFalse(isValidMap(hashMapOf("list" to listOf(1))))
        // 1000 entries pass and 1001 fail, so 1000 is the largest size accepted.
        assertTrue(isValidMap(HashMap((1..1000).associate { "k$it" to it })))
        assertFalse(isValidMap(HashMap((1..1001).associate { "k$it" to it })))
    }

    @Test
    fun animationStartShowsViewAndTellsListener() {
        val view = AnimatedView(RuntimeEnvironment.getApplication())
        view.visibility = View.GONE
        val animator = ValueAnimator.ofFloat(0f, 1f)
        animator.addListener(VisibilityListener(view))
        var started = 0
        // Set after the listener is built: it is read when the animation starts.
        view.startListener = AnimatedView.StartListener { started++ }
        animator.start()
        // Idling the main looper lets the animation start, and with it the listener, before the
        // checks.
        ShadowLooper.idleMainLooper()
        assertEquals(View.VISIBLE, view.visibility)
        assertEquals(1, started)

        // With no start listener the view is still shown and the start does not throw. No idle is
        // needed for the visibility check here.
        view.startListener = null
        view.visibility = View.GONE
        animator.start()
        assertEquals(View.VISIBLE, view.visibility)
    }
}
