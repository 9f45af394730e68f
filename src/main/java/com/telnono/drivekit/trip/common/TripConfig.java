/*
 * Holds the fixed tuning values for trip detection as public final instance fields, each set where
 * it is declared, so every instance carries the same numbers apart from one Bluetooth reconnect
 * delay that is read when the object is built. Durations are stored in milliseconds. Most of them
 * go through TimeUnit so the literal can keep its natural unit of seconds or minutes. Callers may
 * read a field directly or through its accessor, and each accessor only returns its field. Nothing
 * can be changed after construction.
 */
package com.telnono.drivekit.trip.common;

import com.telnono.drivekit.bluetooth.manager.BluetoothConnectionManager;

import java.util.concurrent.TimeUnit;

/**
 * Configuration parameters for trip detection and tracking.
 */
public class TripConfig {

    /**
     * TimeUnit turns 28 seconds into 28,000 ms, so this field, like every Millis field, holds
     * milliseconds whatever unit its literal uses.
     */
    public final long sampleWindowMillis = TimeUnit.SECONDS.toMillis(28);

    /**
     * Three minutes is 180,000 ms. stopWaitMillis, resumeWindowMillis, locationTimeoutMillis,
     * startWindowTimeoutMillis and tripEndDelayMillis hold the same amount, but each is its own
     * literal, so changing one leaves the others unchanged.
     */
    public final long stopDelayMillis = TimeUnit.MINUTES.toMillis(3);

    public final long idleTimeoutMillis = TimeUnit.MINUTES.toMillis(4);

    /**
     * No unit is given for these floats or for the speed and distance floats below; only
     * minSpeedKmh and slowSpeedThresholdKmh carry a unit in their names.
     */
    public final float accelerationThreshold = 14f;
    public final float lowSpeedThreshold = 9f;

    public final int minPositionsCount = 6;
    public final int maxDiscardedGps = 10;
    public final int minSamplesCount = 6;
    public final int consecutiveJumpsLimit = 2;
    public final int maxInterpolationSamples = 10;
    public final int resumeCountLimit = 2;

    public final float highSpeedThreshold = 18f;
    public final float slowSpeedLimit = 9f;
    public final float walkingSpeed = 7f;

    public final float maxJumpDistance = 350f;
    public final float maxInstantJumpDistance = 500f;

    public final long parkingTimeoutMillis = TimeUnit.SECONDS.toMillis(30);
    /**
     * This is a plain literal rather than a TimeUnit conversion: 1,000 ms, or one second.
     */
    public final long pollIntervalMillis = 1000L;
    public final long inactivityTimeoutMillis = TimeUnit.SECONDS.toMillis(60);
    public final long resumeTimeoutMillis = TimeUnit.SECONDS.toMillis(30);
    public final long connectionTimeoutMillis = TimeUnit.SECONDS.toMillis(10);
    public final long deviceReconnectTimeoutMillis = TimeUnit.SECONDS.toMillis(30);

    public final int retryCount = 3;
    public final int positionBufferSize = 20;
    public final int samplesPerWindow = 96;
    /**
     * The value 48 is half of samplesPerWindow's 96, but the two are separate literals, and a
     * change to one does not carry over to the other.
     */
    public final int halfWindowSamples = 48;
    public final int minSpeedSamples = 10;
    public final int headingThresholdDegrees = 90;
    public final int batchSize = 120;
    public final int turnAngleThreshold = 45;
    public final int stopSampleCount = 60;
    public final int minStopSamples = 20;
    public final int maxQueueSize = 500;
    public final int eventQueueCapacity = 100;

    /**
     * This counts 500 seconds, not milliseconds: 500,000 ms, or 8 minutes 20 seconds.
     */
    public final long gpsSilenceMillis = TimeUnit.SECONDS.toMillis(500);
    /**
     * Written as 180 seconds, this equals the three minutes of stopDelayMillis.
     */
    public final long tripEndDelayMillis = TimeUnit.SECONDS.toMillis(180);
    /**
     * Twenty minutes is 1,200,000 ms.
     */
    public final long restartIntervalMillis = TimeUnit.MINUTES.toMillis(20);
    public final long shortStopMillis = TimeUnit.MINUTES.toMillis(5);

    public final float gpsAccuracyThreshold = 18f;
    public final float smoothingFactor = 0.5f;
    public final float minSpeedKmh = 15f;

    public final long stopWaitMillis = TimeUnit.MINUTES.toMillis(3);
    public final long speedCheckIntervalMillis = TimeUnit.SECONDS.toMillis(60);
    public final long resumeWindowMillis = TimeUnit.MINUTES.toMillis(3);
    public final long gpsRefreshMillis = TimeUnit.SECONDS.toMillis(30);
    public final long tripTimeoutMillis = TimeUnit.MINUTES.toMillis(5);

    /**
     * This is the only value not fixed at compile time. It is computed while each instance is
     * built, as BluetoothConnectionManager's connect timeout plus 3,000 ms, so a connect timeout
     * of 10,000 ms gives 13,000 ms. Because the field is final, later changes to what
     * getConnectTimeout() returns do not reach instances already built.
     */
    public final long btReconnectDelayMillis =
            BluetoothConnectionManager.Companion.getConnectTimeout()
                    + TimeUnit.SECONDS.toMillis(3);

    public final int historyDays = 7;

    /**
     * This field and slowSpeedIntervalMillis, slowSpeedThresholdKmh and both maxNoSpeedNoBearing
     * limits have no accessor and are read as public fields. The in-trip limit of 30 is three
     * times the possible-stop limit of 10.
     */
    public final int startAttemptLimitWhenInTrip = 30;
    public final int maxJumpDistanceCount = 3;
    public final long locationTimeoutMillis = TimeUnit.MINUTES.toMillis(3);
    /**
     * This field and sensorStartWindowTimeoutMillis allow five minutes (300,000 ms), against three
     * minutes for locationTimeoutMillis and startWindowTimeoutMillis.
     */
    public final long sensorLocationTimeoutMillis = TimeUnit.MINUTES.toMillis(5);
    public final int maxCheckAttempts = 3;
    public final long slowSpeedIntervalMillis = TimeUnit.SECONDS.toMillis(60);
    public final float slowSpeedThresholdKmh = 10f;
    public final int maxNoSpeedNoBearingInTrip = 30;
    public final int maxNoSpeedNoBearingInPossibleStop = 10;
    public final long idleCountdownMillis = TimeUnit.SECONDS.toMillis(30);
    public final int eventThresholdMargin = 1;
    public final long startWindowTimeoutMillis = TimeUnit.MINUTES.toMillis(3);
    public final long sensorStartWindowTimeoutMillis = TimeUnit.MINUTES.toMillis(5);

    public int getMaxJumpDistanceCount() {
        return maxJumpDistanceCount;
    }

    public long getLocationTimeoutMillis() {
        return locationTimeoutMillis;
    }

    public long getSensorLocationTimeoutMillis() {
        return sensorLocationTimeoutMillis;
    }

    public int getMaxCheckAttempts() {
        return maxCheckAttempts;
    }

    /**
     * These four accessors drop the get prefix. idleCountdownMillis() shares its name with its
     * field, which Java allows because fields and methods have separate namespaces.
     * startWindowTimeout() and sensorStartWindowTimeout() return milliseconds, though their names
     * omit the unit.
     */
    public long idleCountdownMillis() {
        return idleCountdownMillis;
    }

    public int eventThresholdMargin() {
        return eventThresholdMargin;
    }

    public long startWindowTimeout() {
        return startWindowTimeoutMillis;
    }

    public long sensorStartWindowTimeout() {
        return sensorStartWindowTimeoutMillis;
    }

    // Getters

    public int getTurnAngleThreshold() {
        return turnAngleThreshold;
    }

    public int getStopSampleCount() {
        return stopSampleCount;
    }

    public int getMinStopSamples() {
        return minStopSamples;
    }

    public int getRetryCount() {
        return retryCount;
    }

    public int getPositionBufferSize() {
        return positionBufferSize;
    }

    public int getMinSpeedSamples() {
        return minSpeedSamples;
    }

    public int getHeadingThresholdDegrees() {
        return headingThresholdDegrees;
    }

    public int getBatchSize() {
        return batchSize;
    }

    public int getHalfWindowSamples() {
        return halfWindowSamples;
    }

    public int getSamplesPerWindow() {
        return samplesPerWindow;
    }

    public int getMaxQueueSize() {
        return maxQueueSize;
    }

    public int getEventQueueCapacity() {
        return eventQueueCapacity;
    }

    public int getHistoryDays() {
        return historyDays;
    }

    public long getBtReconnectDelayMillis() {
        return btReconnectDelayMillis;
    }

    public int getMaxInterpolationSamples() {
        return maxInterpolationSamples;
    }

    public int getResumeCountLimit() {
        return resumeCountLimit;
    }

    public int getConsecutiveJumpsLimit() {
        return consecutiveJumpsLimit;
    }

    public int getMaxDiscardedGps() {
        return maxDiscardedGps;
    }

    public int getMinSamplesCount() {
        return minSamplesCount;
    }

    public int getMinPositionsCount() {
        return minPositionsCount;
    }

    public long getGpsRefreshMillis() {
        return gpsRefreshMillis;
    }

    public long getTripTimeoutMillis() {
        return tripTimeoutMillis;
    }

    public long getSampleWindowMillis() {
        return sampleWindowMillis;
    }

    public float getMinSpeedKmh() {
        return minSpeedKmh;
    }

    public long getGpsSilenceMillis() {
        return gpsSilenceMillis;
    }

    public long getTripEndDelayMillis() {
        return tripEndDelayMillis;
    }

    public long getShortStopMillis() {
        return shortStopMillis;
    }

    public long getParkingTimeoutMillis() {
        return parkingTimeoutMillis;
    }

    public long getInactivityTimeoutMillis() {
        return inactivityTimeoutMillis;
    }

    public long getDeviceReconnectTimeoutMillis() {
        return deviceReconnectTimeoutMillis;
    }

    public long getConnectionTimeoutMillis() {
        return connectionTimeoutMillis;
    }

    public long getResumeTimeoutMillis() {
        return resumeTimeoutMillis;
    }

    public long getIdleTimeoutMillis() {
        return idleTimeoutMillis;
    }

    public long getStopDelayMillis() {
        return stopDelayMillis;
    }

    public long getResumeWindowMillis() {
        return resumeWindowMillis;
    }

    public long getSpeedCheckIntervalMillis() {
        return speedCheckIntervalMillis;
    }

    public long getStopWaitMillis() {
        return stopWaitMillis;
    }

    public long getRestartIntervalMillis() {
        return restartIntervalMillis;
    }

    public float getMaxJumpDistance() {
        return maxJumpDistance;
    }

    public float getMaxInstantJumpDistance() {
        return maxInstantJumpDistance;
    }

    public float getGpsAccuracyThreshold() {
        return gpsAccuracyThreshold;
    }

    public long getPollIntervalMillis() {
        return pollIntervalMillis;
    }

    public float getSmoothingFactor() {
        return smoothingFactor;
    }

    public float getLowSpeedThreshold() {
        return lowSpeedThreshold;
    }

    public float getAccelerationThreshold() {
        return accelerationThreshold;
    }

    public float getHighSpeedThreshold() {
        return highSpeedThreshold;
    }

    public float getSlowSpeedLimit() {
        return slowSpeedLimit;
    }

    public float getWalkingSpeed() {
        return walkingSpeed;
    }
}
