/*
 * Stand-in for Anko's doAsync and uiThread (Anko is not served by any registry), written from
 * the app's own calls: doAsync runs its block on a background thread; inside it, uiThread runs
 * its block on the main thread with the receiver that doAsync was called on as `it`.
 */
package org.jetbrains.anko

import android.os.Handler
import android.os.Looper
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.Future

private val backgroundExecutor: ExecutorService = Executors.newCachedThreadPool()

class AsyncContext<T>(internal val owner: T)

fun <T> T.doAsync(task: AsyncContext<T>.() -> Unit): Future<*> {
    val context = AsyncContext(this)
    return backgroundExecutor.submit {
        try {
            context.task()
        } catch (e: Throwable) {
            e.printStackTrace()
        }
    }
}

fun <T> AsyncContext<T>.uiThread(block: (T) -> Unit) {
    Handler(Looper.getMainLooper()).post { block(owner) }
}
