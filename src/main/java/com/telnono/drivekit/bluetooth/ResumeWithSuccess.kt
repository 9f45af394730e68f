@file:JvmName("ResumeWithSuccessKt")

package com.telnono.drivekit.bluetooth

/**
 * Completes the callback with a successful Result carrying Unit, for operations that finish
 * with no value.
 */
fun Unit.resumeWithSuccess(resumeWith: (Result<Unit>) -> Unit) = resumeWith(Result.success(this))

@JvmName("resumeWithSuccessOf")
fun resumeWithSuccess(unit: Unit, resumeWith: (Result<Unit>) -> Unit) = unit.resumeWithSuccess(resumeWith)
