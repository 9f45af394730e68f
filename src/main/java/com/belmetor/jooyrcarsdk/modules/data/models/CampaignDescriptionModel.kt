/*
 * Pairs a description type with its info, as one entry of a campaign.
 */
package com.belmetor.jooyrcarsdk.modules.data.models

import java.io.Serializable

open class CampaignDescriptionModel(
    var type: String?,
    var info: InfoCampaignDescriptionModel?
) : Serializable
