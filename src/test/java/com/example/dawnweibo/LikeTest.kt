package com.example.dawnweibo

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.google.android.material.button.MaterialButton
import java.net.URL
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
class LikeTest {

    private val likeButtons = listOf(R.id.like_button_1, R.id.like_button_2, R.id.like_button_3,
        R.id.like_button_4, R.id.like_button_5)

    private fun Activity.button(row: Int, index: Int) = row(row).findViewById<MaterialButton>(likeButtons[index])

    private fun Activity.count(row: Int) = row(row).findViewById<TextView>(R.id.like_count)

    private fun serverCount(cid: String) = extractLikeCount(URL("$serverBaseUrl/likes?cid=$cid").readText())

    @Test
    @Config(qualifiers = "h1200dp")
    fun countsComeFromServerAndOneFailureHidesOnlyItsOwn() {
        val activity =
            showFeed(listOf(post("a", likes = "12"), post("b", likes = "0"), post("c"), post("d", likes = "5")))
        waitUntil { activity.count(0).isShown && activity.count(3).isShown }
        assertEquals(activity.getString(R.string.like_count_format, 12), activity.count(0).text.toString())
        assertEquals(activity.getString(R.string.like_count_format, 5), activity.count(3).text.toString())
        assertFalse(activity.count(1).isShown)
        assertFalse(activity.count(2).isShown)
    }

    @Test
    fun tapLikesButtonRaisesCountAndReachesServer() {
        val activity = showFeed(listOf(post("a", likes = "12")))
        waitUntil { activity.count(0).isShown }
        val button = activity.button(0, 0)
        button.performClick()
        assertTrue(button.isSelected)
        assertFalse(button.isEnabled)
        assertEquals(ContextCompat.getColor(activity, R.color.app_secondary), button.iconTint.defaultColor)
        assertEquals(activity.getString(R.string.like_count_format, 20), activity.count(0).text.toString())
        val effects = activity.row(0).findViewById<ViewGroup>(R.id.like_effect_layer)
        // The reward text, a heart and eight stars, each removed when its animation ends.
        assertEquals(10, effects.childCount)
        waitUntil { serverCount("a") == 20 }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertEquals(0, effects.childCount)
    }

    @Test
    fun likesAreKeptAcrossStarts() {
        val first = showFeed(listOf(post("a")))
        first.button(0, 1).performClick()
        val again = launchApp()
        again.waitForPosts(1)
        assertTrue(again.button(0, 1).isSelected)
        assertFalse(again.button(0, 0).isSelected)
    }

    @Test
    fun allFiveLikedShowsFullHeartOverlayThatGoesAway() {
        val activity = showFeed(listOf(post("a")))
        val decor = activity.window.decorView as ViewGroup
        val before = decor.childCount
        for (index in 0 until 4) activity.button(0, index).performClick()
        assertEquals(before, decor.childCount)
        activity.button(0, 4).performClick()
        assertEquals(before + 1, decor.childCount)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertEquals(before, decor.childCount)
    }

    @Test
    fun postWithoutCidLikesLocallyOnly() {
        val activity = showFeed(listOf(post("", likes = "3"), post(" ", "one"), post(" ", "two")))
        activity.button(0, 2).performClick()
        activity.button(1, 3).performClick()
        assertTrue(activity.button(0, 2).isSelected)
        assertFalse(activity.count(0).isShown)
        val again = launchApp()
        again.waitForPosts(3)
        assertTrue(again.button(0, 2).isSelected)
        // Posts with blank cids keep like states of their own.
        assertTrue(again.button(1, 3).isSelected)
        assertFalse(again.button(2, 3).isSelected)
    }
}
