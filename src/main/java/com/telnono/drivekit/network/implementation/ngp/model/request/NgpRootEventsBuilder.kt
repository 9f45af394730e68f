/*
 * Builds an upload body step by step. The setters can be chained in any order and each stores one
 * value. build copies the current values into an NgpRootEvents, so setDeviceId has to run before
 * build.
 */
package com.telnono.drivekit.network.implementation.ngp.model.request

class NgpRootEventsBuilder {
    private var deviceId: String? = null
    private var activations: List<NgpEvent>? = null
    private var alarms: List<NgpEvent>? = null
    private var trips: List<NgpEvent>? = null
    private var events: List<NgpEvent>? = null

    fun setDeviceId(deviceId: String) = apply { this.deviceId = deviceId }

    /**
     * Each setter replaces the whole list. A group that is never set stays null, and the JSON
     * adapter leaves it out.
     */
    fun setActivations(activations: List<NgpEvent>) = apply { this.activations = activations }

    fun setAlarms(alarms: List<NgpEvent>) = apply { this.alarms = alarms }

    fun setTrips(trips: List<NgpEvent>) = apply { this.trips = trips }

    fun setEvents(events: List<NgpEvent>) = apply { this.events = events }

    /**
     * @throws IllegalStateException when no device id was set
     */
    fun build(): NgpRootEvents = NgpRootEvents(
        deviceId = checkNotNull(deviceId) { "NGP events need a device id" },
        activations = activations,
        alarms = alarms,
        trips = trips,
        events = events,
    )
}
