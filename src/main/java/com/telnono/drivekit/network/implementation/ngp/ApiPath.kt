/*
 * Builds relative API paths as typed values. Each nested subclass formats its segments into one
 * string and passes it to the sealed base. The base exposes that string as rawValue and returns
 * the same text from toString, so a path object can be dropped straight into string interpolation
 * when a URL is built.
 */
package com.telnono.drivekit.network.implementation.ngp

import com.telnono.octokit.common.RawRepresentable

internal sealed class ApiPath(private val path: String) : RawRepresentable<String> {
    /**
     * These segment names are shared by the path formats below. They are private, so callers can
     * only get complete paths through the subclasses.
     */
    companion object {
        private const val EVENTS = "events"
        private const val FWUPDATE = "fwupdate"
        private const val TAGS = "tags"

        private const val CUMULOCITY_AUTH = "cumulocity-auth"
        private const val IOT_HUB_REGISTRATION = "IoTHubRegistrationCodeServices"

        private const val COMMANDS = "commands"
    }

    override fun toString(): String {
        return rawValue
    }

    // DM: Authorization
    class AuthPath(deviceId: String) : ApiPath("service/$CUMULOCITY_AUTH/auth/$deviceId")

    // DM: Events
    class EventsPath : ApiPath("public/$EVENTS")

    // DM: Firmware update
    class FirmwareUpdatePath(sensorModel: String, sensorVersion: String) : ApiPath("service/fw-retriever/$FWUPDATE/$sensorModel/$sensorVersion")

    // DM: Device registration
    class RegistrationPath(registrationCode: String) : ApiPath("gateway/$IOT_HUB_REGISTRATION/1.0/deviceCredentials/registrationCode/$registrationCode")

    // DM: Commands (a list of commands for a device)
    class CommandsPath(deviceId: String) : ApiPath("public/$COMMANDS/$deviceId")

    // DM: Tags
    class TagsPath(deviceId: String) : ApiPath("public/devices/$deviceId/$TAGS")

    /**
     * This satisfies RawRepresentable by returning the string fixed at construction. Arguments
     * such as deviceId are interpolated as given, with no encoding or validation.
     */
    override val rawValue: String
        get() = path
}
