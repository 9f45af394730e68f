package com.belmetor.jooyrcarsdk.modules.data.models

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * A rewards campaign; description holds its texts, one entry per type ("closed", "firstTimeOpen",
 * "manyTimesOpen").
 */
open class CampaignModel(
    @SerializedName("_id")
    var id: String?,
    var name: String?,
    var description: List<CampaignDescriptionModel>?
) : Serializable
