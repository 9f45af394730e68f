package com.belmetor.jooyrcarsdk.modules.data.models

import java.io.Serializable

/**
 * The trip's totals as the data API sends them; nothing here reads them yet.
 */
open class TripAccumulationModel : Serializable
