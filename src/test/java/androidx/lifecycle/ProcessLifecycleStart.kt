package androidx.lifecycle

import android.content.Context

// The host's part: on a device androidx.startup attaches ProcessLifecycleOwner at app start, which
// this build can't do (startup's own resources aren't compiled in).
fun startProcessLifecycle(context: Context) = ProcessLifecycleOwner.init(context)
