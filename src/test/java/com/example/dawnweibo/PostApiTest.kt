package com.example.dawnweibo

import java.io.IOException
import org.junit.Test

class PostApiTest {

    @Test(expected = IOException::class)
    fun errorStatusThrowsSoThePageIsRetried() {
        val server = startServer(posts(1))
        serverBaseUrl = "http://localhost:${server.address.port}/missing"
        try {
            requestPostsPage(1)
        } finally {
            server.stop(0)
        }
    }
}
