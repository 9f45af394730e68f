@file:JvmName("ResumeWithFailureKt")

package com.telnono.drivekit.bluetooth

/**
 * Wraps the throwable as a failed kotlin Result and hands it to the continuation-style
 * callback, so the waiting side sees it as an exception rather than a value.
 */
fun <T> Throwable.resumeWithFailure(resumeWith: (Result<T>) -> Unit) = resumeWith(Result.failure(this))

@JvmName("resumeWithFailureOf")
fun <T> resumeWithFailure(th: Throwable, resumeWith: (Result<T>) -> Unit) = th.resumeWithFailure(resumeWith)
