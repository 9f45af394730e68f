package com.telnono.octokit.common

import android.os.Handler
import android.os.Looper

/**
 * Runs [block] right away when called on the main thread, otherwise posts it to the main looper.
 */
fun executeOnMainThread(block: () -> Unit) {
    val mainLooper = Looper.getMainLooper()
    if (Looper.myLooper() == mainLooper) {
        // Runs synchronously here, so effects are visible on return; from other threads it runs
        // later.
        block()
    } else {
        Handler(mainLooper).post(block)
    }
}
