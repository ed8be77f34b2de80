package com.example.dawnweibo

import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.android.material.appbar.AppBarLayout
import java.net.ServerSocket
import java.time.Duration
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class FeedTest {

    private fun View.shown(id: Int) = findViewById<View>(id).visibility == View.VISIBLE

    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

    @Test
    fun firstPageShowsDigestWithoutHtmlAndTime() {
        val activity =
            showFeed(listOf(post("a", "<b>第一行</b>\\n第二行<br>第三行"), post("b", created = "soon")))
        assertEquals("第一行\n第二行\n第三行", activity.row(0).text(R.id.post_digest))
        val time = Instant.ofEpochSecond(1767225600).atZone(ZoneId.systemDefault())
            .format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm"))
        assertEquals(activity.getString(R.string.post_time_prefix, time), activity.row(0).text(R.id.post_time))
        assertEquals(activity.getString(R.string.post_time_prefix, ""), activity.row(1).text(R.id.post_time))
    }

    @Test
    fun scrollingNearTheEndLoadsNextPagesUpToTheLast() {
        val activity = showFeed(posts(12))
        val adapter = activity.list.adapter!!
        // The footer row follows the ten loaded posts while page 2 loads; a fast answer can remove
        // it within the same scroll, so its insertion is recorded as it happens.
        var footerAt = -1
        adapter.registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
            override fun onItemRangeInserted(positionStart: Int, itemCount: Int) {
                if (adapter.getItemViewType(positionStart) == 1) footerAt = positionStart
            }
        })
        activity.list.scrollBy(0, 100_000)
        assertEquals(10, footerAt)
        activity.waitForPosts(12)
        footerAt = -1
        activity.list.scrollBy(0, 100_000)
        assertEquals(-1, footerAt)
        assertEquals(12, adapter.itemCount)
        assertEquals("digest p11", activity.row(10).text(R.id.post_digest))
    }

    @Test
    fun pullToRefreshReloadsFirstPage() {
        val activity = showFeed(posts(12))
        startServer(listOf(post("new")))
        // A drag ends in the spinner's view animation, which Robolectric never finishes, so the
        // refresh listener is called as the end of that animation calls it.
        val swipe = activity.findViewById<SwipeRefreshLayout>(R.id.swipe_refresh)
        val listener = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
        (listener.get(swipe) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        activity.waitForPosts(1)
        assertEquals("digest new", activity.row(0).text(R.id.post_digest))
    }

    @Test
    fun unreachableServerRetriesEveryThreeSeconds() {
        val port = ServerSocket(0).use { it.localPort }
        serverBaseUrl = "http://localhost:$port"
        val activity = launchApp()
        val root = activity.window.decorView
        waitUntil { root.shown(R.id.error_group) }
        assertEquals(activity.getString(R.string.network_issue_title), root.text(R.id.error_message))
        assertEquals(activity.getString(R.string.network_retrying), root.text(R.id.error_subtitle))
        assertFalse(root.shown(R.id.retry_button))
        assertFalse(root.shown(R.id.network_blur_overlay))
        val server = startServer(posts(12), port)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3_100))
        activity.waitForPosts(10)
        assertFalse(root.shown(R.id.error_group))
        // Over loaded posts, a failed next page blurs the list behind the message.
        server.stop(0)
        activity.list.scrollBy(0, 100_000)
        waitUntil { root.shown(R.id.error_group) && root.shown(R.id.network_blur_overlay) }
    }

    @Test
    fun leavingWhileAPageLoadsDoesNotCrash() {
        val server = ServerSocket(0).apply { soTimeout = 10_000 }
        serverBaseUrl = "http://localhost:${server.localPort}"
        val app = Robolectric.buildActivity(MainActivity::class.java).setup()
        val request = server.accept()
        app.pause().stop().destroy()
        val looper = shadowOf(Looper.getMainLooper())
        looper.idle()
        var crash: Throwable? = null
        Thread.currentThread().setUncaughtExceptionHandler { _, error -> crash = error }
        // The page request fails after the view is gone, and its answer comes back to the main
        // looper.
        request.use { it.getOutputStream().write("HTTP/1.1 500 Error\r\nContent-Length: 0\r\n\r\n".toByteArray()) }
        val deadline = System.currentTimeMillis() + 10_000
        while (looper.isIdle && System.currentTimeMillis() < deadline) Thread.sleep(10)
        looper.idle()
        Thread.currentThread().uncaughtExceptionHandler = null
        assertNull(crash)
    }

    @Test
    fun emptyFeedShowsHint() {
        startServer(emptyList())
        val root = launchApp().window.decorView
        waitUntil { root.shown(R.id.empty_view) }
        assertFalse(root.shown(R.id.error_group))
    }

    @Test
    fun scrollToTopShowsPastSixthRowAndScrollsUp() {
        val activity = showFeed(posts(10))
        val button = activity.findViewById<View>(R.id.scroll_to_top)
        activity.list.scrollBy(0, 10)
        assertFalse(button.isShown)
        activity.list.scrollBy(0, 100_000)
        assertEquals(View.VISIBLE, button.visibility)
        button.performClick()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        assertFalse(activity.list.canScrollVertically(-1))
        assertEquals(View.GONE, button.visibility)
    }

    @Test
    fun appBarCollapsesOnScrollDownAndExpandsAtTop() {
        val activity = showFeed(posts(10))
        val appBar = activity.findViewById<AppBarLayout>(R.id.app_bar)
        activity.list.scrollBy(0, 500)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals(0, appBar.bottom)
        activity.list.scrollBy(0, -100_000)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals(0, appBar.top)
    }
}
