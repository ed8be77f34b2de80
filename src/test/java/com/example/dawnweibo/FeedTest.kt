package com.example.dawnweibo

import android.view.View
import android.widget.TextView
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FeedTest {

    @Test
    fun firstPageShowsDigestWithoutHtmlAndTime() {
        startServer(listOf(post("a", "<b>第一行</b>\\n第二行<br>第三行"), post("b", created = "soon")))
        val activity = launchApp()
        activity.waitForPosts(2)
        val first = activity.row(0)
        assertEquals("第一行\n第二行\n第三行", first.findViewById<TextView>(R.id.post_digest).text.toString())
        val time = Instant.ofEpochSecond(1767225600).atZone(ZoneId.systemDefault())
            .format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm"))
        assertEquals(activity.getString(R.string.post_time_prefix, time),
            first.findViewById<TextView>(R.id.post_time).text.toString())
        assertEquals(activity.getString(R.string.post_time_prefix, ""),
            activity.row(1).findViewById<TextView>(R.id.post_time).text.toString())
    }
}
