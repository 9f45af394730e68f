/*
 * Models a reward record linking a user, a RewardModel and a CampaignModel, read with Gson (JSON
 * _id fills id). list fetches these records, and the dataFor helpers pick a campaign description
 * entry by type.
 */
package com.belmetor.jooyrcarsdk.modules.data.models

import android.content.Context
import com.google.gson.annotations.SerializedName
import com.belmetor.jooyrcarsdk.modules.networking.BelmetorServiceImp
import com.belmetor.jooyrcarsdk.modules.networking.Resource
import java.io.Serializable

open class GamificationRewardModel(
    @SerializedName("_id")
    var id: String?,
    var user: String?,
    var reward: RewardModel?,
    var campaign: CampaignModel?,
    var code: String?,
    var modif: String?,
    var totalRewards: Int = 0
) : Serializable {

    /**
     * Yields the first description entry typed closed, or null when the campaign, its description
     * or a match is missing; the next two helpers differ only in the type string.
     */
    fun dataForClosed(): CampaignDescriptionModel? {
        return this.campaign?.description?.find { it.type == "closed" }
    }

    fun dataForFirstTimeOpen(): CampaignDescriptionModel? {
        return this.campaign?.description?.find { it.type == "firstTimeOpen" }
    }

    fun dataForManyTimesOpen(): CampaignDescriptionModel? {
        return this.campaign?.description?.find { it.type == "manyTimesOpen" }
    }

    companion object {

        @Throws
        suspend fun list(context: Context?): List<GamificationRewardModel> {
            var rewards = listOf<GamificationRewardModel>()
            val service = BelmetorServiceImp(context)
            when (val apiResponse = service.requestRewards()) {
                is Resource.Failure -> {
                    // A Failure carrying no throwable is not thrown, so the empty list comes back.
                    apiResponse.throwable?.let { throw it }
                }
                is Resource.Success -> {
                    rewards = apiResponse.value as List<GamificationRewardModel>? ?: emptyList()
                }
            }
            return rewards
        }

    }

}
