package com.example.dawnweibo

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.widget.TextView
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * The README's start command, left out of the test run: the stand-in server on a data file
 * (-Dposts, stubs/posts.tsv by default), MainActivity pointed at it; prints what the screen shows
 * and writes target/screenshot.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {

    @Test
    fun start() {
        val server = startServer(File(System.getProperty("posts", "stubs/posts.tsv")).readLines())
        val activity = launchApp()
        waitUntil { activity.list.childCount > 0 || activity.findViewById<View>(R.id.empty_view).isShown }
        // Like counts arrive after the page.
        val settle = System.currentTimeMillis() + 1_000
        waitUntil { System.currentTimeMillis() > settle }
        println(activity.title)
        for (i in 0 until activity.list.childCount) {
            val row = activity.list.getChildAt(i)
            val texts = listOf(R.id.post_time, R.id.post_digest, R.id.like_count)
                .map { row.findViewById<TextView>(it) ?: continue }
                .map { if (it.isShown) it.text.toString().replace("\n", " / ") else "" }
            println(texts.joinToString(" | "))
        }
        val decor = activity.window.decorView
        val bitmap = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
        decor.draw(Canvas(bitmap))
        File("target/screenshot.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: target/screenshot.png")
        server.stop(0)
    }
}
