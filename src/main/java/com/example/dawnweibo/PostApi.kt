package com.example.dawnweibo

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import org.json.JSONObject

/**
 * The server's base address. By default the stand-in on this machine (stubs/FeedServer.java);
 * a run sets -Ddawnweibo.server, a test assigns it.
 */
var serverBaseUrl: String = System.getProperty("dawnweibo.server") ?: "http://localhost:8080"

data class PostItem(
    val cid: String?,
    val title: String?,
    val digest: String?,
    val permalink: String?,
    /** Epoch seconds as text. */
    val created: String?
)

class PostPage(val page: Int?, val pages: Int?, val dataSet: List<PostItem>)

class PostPageResponse(val data: PostPage?)

/** Fetches one page of posts; a network or server failure throws. */
fun requestPostsPage(page: Int): PostPageResponse {
    val data = JSONObject(request("GET", "/posts?page=$page")).optJSONObject("data")
        ?: return PostPageResponse(null)
    val posts = data.optJSONArray("dataSet")
    val dataSet = (0 until (posts?.length() ?: 0)).map { i ->
        val post = posts!!.getJSONObject(i)
        PostItem(
            cid = post.text("cid"),
            title = post.text("title"),
            digest = post.text("digest"),
            permalink = post.text("permalink"),
            created = post.text("created")
        )
    }
    return PostPageResponse(PostPage(data.number("page"), data.number("pages"), dataSet))
}

/**
 * Asks each cid's like count in a child of its own, so a failed request loses only that cid's
 * count when the caller is a supervisorScope.
 */
suspend fun CoroutineScope.requestLikeCounts(cids: List<String>): Map<String, Int> =
    cids.distinct()
        .map { cid ->
            cid to async(Dispatchers.IO) { extractLikeCount(request("GET", "/likes?cid=${encode(cid)}")) }
        }
        .mapNotNull { (cid, count) -> runCatching { count.await() }.getOrNull()?.let { cid to it } }
        .toMap()

/** Sends one like for the post and returns the server's answer. */
fun requestLikeResult(cid: String): String = request("POST", "/like?cid=${encode(cid)}")

/** The like count in a server's answer, or null where it holds none. */
fun extractLikeCount(response: String): Int? =
    runCatching { JSONObject(response).optJSONObject("data")?.number("count") }.getOrNull()

private fun request(method: String, path: String): String {
    val connection = URL(serverBaseUrl + path).openConnection() as HttpURLConnection
    try {
        connection.requestMethod = method
        val code = connection.responseCode
        if (code != HttpURLConnection.HTTP_OK) throw IOException("HTTP $code for $method $path")
        return connection.inputStream.bufferedReader().use { it.readText() }
    } finally {
        connection.disconnect()
    }
}

private fun encode(value: String): String = URLEncoder.encode(value, "UTF-8")

private fun JSONObject.text(name: String): String? = if (isNull(name)) null else getString(name)

private fun JSONObject.number(name: String): Int? = if (isNull(name)) null else getInt(name)
