package com.belmetor.jooyrcarsdk.modules.data.models

import java.io.Serializable

/**
 * One point of a trip as the data API sends it; nothing here reads its fields yet.
 */
open class TripDataPointModel : Serializable
