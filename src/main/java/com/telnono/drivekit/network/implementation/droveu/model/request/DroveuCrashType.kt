/*
 * The two crash kinds a Droveu crash request can name.
 */
package com.telnono.drivekit.network.implementation.droveu.model.request

enum class DroveuCrashType {
    CRASH,
    MINI_CRASH
}
