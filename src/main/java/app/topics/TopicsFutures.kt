/*
 * Wraps the suspending Topics API call in a Guava ListenableFuture so callers without coroutines
 * can use it. create looks up a TopicsManager for the context and returns null when none is
 * available. Otherwise it returns the private implementation, whose getTopicsAsync starts one
 * coroutine per request on Dispatchers.Default and exposes the resulting Deferred as a future.
 */
package app.topics

import android.content.Context
import kotlinx.coroutines.guava.asListenableFuture
import androidx.privacysandbox.ads.adservices.topics.GetTopicsRequest
import androidx.privacysandbox.ads.adservices.topics.GetTopicsResponse
import androidx.privacysandbox.ads.adservices.topics.TopicsManager
import com.google.common.util.concurrent.ListenableFuture
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async

/** Allows calling getTopics from an asynchronous context. */
abstract class TopicsFutures {
    abstract fun getTopicsAsync(request: GetTopicsRequest): ListenableFuture<GetTopicsResponse>

    private class Api33Impl(private val topicsManager: TopicsManager) : TopicsFutures() {
        override fun getTopicsAsync(request: GetTopicsRequest): ListenableFuture<GetTopicsResponse> {
            return CoroutineScope(Dispatchers.Default).async { topicsManager.getTopics(request) }
                .asListenableFuture()
        }
    }

    companion object {
        @JvmStatic
        fun create(context: Context): TopicsFutures? {
            // obtain returns null when the Topics API is not available on the device, and that
            // null passes straight through create.
            val topicsManager = TopicsManager.obtain(context)
            return topicsManager?.let {
                Api33Impl(it)
            }
        }
    }
}
