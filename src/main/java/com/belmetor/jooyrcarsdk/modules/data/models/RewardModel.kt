/*
 * Serializable reward record read with Gson, where JSON _id fills id; amount defaults to 0.0 in
 * the Kotlin constructor.
 */
package com.belmetor.jooyrcarsdk.modules.data.models

import com.google.gson.annotations.SerializedName
import java.io.Serializable

open class RewardModel(
    @SerializedName("_id")
    var id: String?,
    var name: String?,
    var description: String?,
    var amount: Double = 0.00,
    var code: String?,
    var campaign: String?,
    var modif: String?
) : Serializable
