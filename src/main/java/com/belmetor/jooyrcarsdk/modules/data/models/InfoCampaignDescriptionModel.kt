/*
 * Serializable holder for five optional text lines and a reward URL, all nullable and mutable.
 */
package com.belmetor.jooyrcarsdk.modules.data.models

import java.io.Serializable

open class InfoCampaignDescriptionModel(
    var text1: String?,
    var text2: String?,
    var text3: String?,
    var text4: String?,
    var text5: String?,
    var urlReward: String?
) : Serializable
