package com.telnono.octokit.common

/**
 * Wall-clock time in epoch milliseconds.
 */
fun now(): Long = System.currentTimeMillis()
