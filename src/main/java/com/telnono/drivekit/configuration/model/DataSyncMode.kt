/*
 * Lists the two values held by Configuration's dataSyncMode property.
 */
package com.telnono.drivekit.configuration.model

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
enum class DataSyncMode {
    COMPLETE,
    PRIVACY
}
