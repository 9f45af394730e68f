/*
 * The two states of the origin estimator: idle or running.
 */
package com.telnono.drivekit.trip.triporiginestimator.model

enum class OriginEstimatorState {
    IDLE,
    RUNNING
}
