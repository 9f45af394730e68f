package com.telnono.drivekit.utils

/**
 * The UserAgentBuilder is responsable by the creation of the user agent String based on the
 * device's information.
 */
internal class UserAgentBuilder {

    /**
     * Returns the String representation of User Agent according with the following
     * pattern:
     *
     *
     * <pre>
     * `AppName/AppVersionCode Manufacturer,Model OsName/OsVersion[ AdditionalName/AdditionalValue]?
    ` *
     * </pre>
     *
     * @return String
     */
    fun buildUserAgent(additionalValues: Map<String, String> = emptyMap()): String {
        // Example result: "App/42 Maker,Model_X1 Android/13 key/value".
        val sb = StringBuilder()
        sb.append(getAppName())
            .append("/")
            .append(getAppVersionCode())
            .append(" ")
            .append(getManufacturer())
            .append(",")
            .append(getModel())
            .append(" ")
            .append(getOsName())
            .append("/")
            .append(getOsVersion())

        // Entries follow the map's iteration order, each as " key/value". An empty map adds
        // nothing.
        for ((key, value) in additionalValues) {
            sb.append(" ").append(key).append("/").append(value)
        }

        return sb.toString()
    }

    /**
     * Returns the application Name.
     *
     * @return applicationName | unavailable
     */
    private fun getAppName(): String {
        val name = DeviceCapabilities.getAppName()
        // An empty name becomes "unavailable", so the segment before "/" is never blank.
        return name.ifEmpty { UNAVAILABLE }
    }

    /**
     * Returns the application version code.
     *
     * @return version code | unavailable
     */
    private fun getAppVersionCode(): String {
        val code = DeviceCapabilities.getAppVersionCode()
        // An empty code, including when the package lookup fails, becomes "unavailable".
        return code.ifEmpty { UNAVAILABLE }
    }

    /** Returns the manufacturer name. Replaces white spaces for "_"  */
    private fun getManufacturer(): String {
        // Fields are separated by spaces, so spaces inside the name become underscores, for
        // example "Maker Co" becomes "Maker_Co".
        return DeviceCapabilities.getManufacturer().replace(' ', '_')
    }

    /** Returns the model name. White spaces are replaced for "_"  */
    private fun getModel(): String {
        return DeviceCapabilities.getModel().replace(' ', '_')
    }

    /**
     * Returns the supported operating system name by the SDK.
     *
     * @return this device's operating system name
     */
    private fun getOsName(): String {
        return DeviceCapabilities.getOsName()
    }

    /**
     * Returns the String representation of the device os version.
     *
     * @return the device os version
     */
    private fun getOsVersion(): String {
        return DeviceCapabilities.getOsVersion()
    }

    companion object {
        const val UNAVAILABLE: String = "unavailable"
    }
}
