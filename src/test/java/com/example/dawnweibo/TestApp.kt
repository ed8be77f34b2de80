package com.example.dawnweibo

import android.app.Activity
import android.os.Looper
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.sun.net.httpserver.HttpServer
import java.io.File
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** One line of the stand-in's data file: cid, created, title, permalink, digest, likes. */
fun post(cid: String, digest: String = "digest $cid", created: String = "1767225600", likes: String = "") =
    listOf(cid, created, "", "", digest, likes).joinToString("\t")

fun posts(count: Int) = (1..count).map { post("p$it") }

/** Starts the stand-in in stubs/ on its own data (port 0: a free one) and points the app at it. */
fun startServer(lines: List<String>, port: Int = 0): HttpServer {
    val file = File.createTempFile("posts", ".tsv").apply { deleteOnExit() }
    file.writeText(lines.joinToString("\n"))
    return FeedServer.start(port, file.toPath()).also { serverBaseUrl = "http://localhost:${it.address.port}" }
}

fun launchApp(): Activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

/** Starts the stand-in on these posts and the app, and waits until the first page shows. */
fun showFeed(lines: List<String>): Activity {
    startServer(lines)
    return launchApp().apply { waitForPosts(minOf(lines.size, 10)) }
}

/** Runs the main looper, letting the app's IO threads work, until the condition holds. */
fun waitUntil(condition: () -> Boolean) {
    val deadline = System.currentTimeMillis() + 10_000
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        check(System.currentTimeMillis() < deadline) { "timed out waiting" }
        Thread.sleep(10)
    }
}

val Activity.list: RecyclerView get() = findViewById(R.id.post_list)

fun Activity.row(position: Int): View = list.findViewHolderForAdapterPosition(position)!!.itemView

fun Activity.waitForPosts(count: Int) = waitUntil { list.adapter!!.itemCount == count && list.childCount > 0 }
