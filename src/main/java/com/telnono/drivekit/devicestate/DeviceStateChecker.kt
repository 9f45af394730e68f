/*
 * Reports live device conditions by querying Android system services through the Context taken
 * from the DriveKit Koin scope on each call, and exposes vendor-specific settings states. The
 * check methods wrap the service lookup and cast in a try/catch that logs with Log.f and falls
 * back to false; the two power properties use a safe cast instead. Lowercased brand, manufacturer
 * and fingerprint are resolved once into an AutoStartBrand, from which the autostart and
 * power-saving providers are chosen at construction. Either provider may be null, which makes its
 * availability flag false and its state result a FailureException failure.
 */
package com.telnono.drivekit.devicestate

import android.app.KeyguardManager
import android.content.Context
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.wifi.WifiManager
import android.os.Build
import android.os.Environment
import android.os.PowerManager
import android.os.StatFs
import com.telnono.drivekit.devicestate.model.AutoStartBrand
import com.telnono.drivekit.devicestate.model.DeviceStateException.FailureException
import com.telnono.drivekit.di.DriveKitDependencies
import com.telnono.drivekit.di.ScopedKoinComponent
import com.telnono.drivekit.extensions.autostartAdapter
import com.telnono.drivekit.extensions.powerSavingAdapter
import com.telnono.drivekit.logger.Log
import com.telnono.drivekit.logger.LogTag
import com.telnono.octokit.common.oneOf
import org.koin.core.scope.Scope
import java.util.Locale

/**
 * Checks the device state (audio routing, network, keyguard, screen, wifi, storage)
 * and the vendor-specific [AutoStartStrategy] and [PackageStateBase] settings.
 */
internal open class DeviceStateChecker : ScopedKoinComponent, DeviceStateManager {
    /**
     * Must stay declared above the two provider fields, because their initializers read
     * deviceModel during construction and property initializers run in declaration order; the
     * deviceModel getter itself has no backing field, so its position does not matter.
     */
    private val deviceModelLazy: Lazy<AutoStartBrand> = lazy {
        val possibleBrandNames = listOf(
            Build.BRAND.lowercase(Locale.ROOT),
            Build.MANUFACTURER.lowercase(Locale.ROOT),
            Build.FINGERPRINT.lowercase(Locale.ROOT)
        )
        AutoStartBrand.fromBrandNames(possibleBrandNames)
    }
    /**
     * Reading deviceModel here forces the lazy brand detection at construction time, so it runs
     * once per instance.
     */
    private val packageStateProvider: PackageStateBase? = deviceModel.powerSavingAdapter()
    private val stateProvider: AutoStartStrategy? = deviceModel.autostartAdapter()
    override val scope: Scope
        get() = DriveKitDependencies.getDriveKitScope()
    open val isStateAvailable get() = stateProvider?.isAvailable() ?: false
    open val isPackageStateAvailable get() = packageStateProvider?.isAvailable() ?: false

    /**
     * Free bytes on the data partition, taken as block size times available blocks, e.g. 4096 *
     * 1,000,000 = 4,096,000,000.
     */
    open val availableStorage: Double
        get() {
            val stat = StatFs(Environment.getDataDirectory().absolutePath)
            val availableBlocks = stat.availableBlocksLong
            val blockSize = stat.blockSizeLong
            return (blockSize * availableBlocks).toDouble()
        }

    /**
     * Divides by 10^6, not 2^20, so the 4,096,000,000 bytes above give 4096.0.
     */
    open val availableStorageMb: Double
        get() = availableStorage / 1000000.0

    private val deviceModel get() = deviceModelLazy.value


    /**
     * Returns false on any failure, including a missing service or a failed cast.
     */
    open fun isHandsetRouted(): Boolean {
        try {
            val audioManager = (scope.get<Context>().getSystemService(Context.AUDIO_SERVICE)
                ?: throw UnsupportedOperationException("service audio not found")) as AudioManager

            // Below S, audio is considered handset routed when none of the listed output devices is present.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                // From S on, only the current communication device counts: a null device or any
                // type other than the built-in earpiece gives false.
                val devices = audioManager.getCommunicationDevice()
                return devices?.type == AudioDeviceInfo.TYPE_BUILTIN_EARPIECE
            } else {
                val devices = audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS)
                for (device in devices) {
                    // A single wired or Bluetooth output is enough to return false; an output list
                    // containing only the speaker and earpiece returns true.
                    if (device.type.oneOf(
                            AudioDeviceInfo.TYPE_WIRED_HEADSET,
                            AudioDeviceInfo.TYPE_WIRED_HEADPHONES,
                            AudioDeviceInfo.TYPE_BLUETOOTH_SCO,
                            AudioDeviceInfo.TYPE_BLUETOOTH_A2DP
                        )
                    ) {
                        return false
                    }
                }
                return true
            }
        } catch (unsupportedException: Throwable) {
            Log.f("Cannot find audio system service", tag = LogTag.SYSTEM, throwable = unsupportedException)
        }
        return false
    }

    /**
     * MODE_IN_COMMUNICATION also counts, so app-based voice or video calls report true as well as
     * telephony calls.
     */
    open fun isInCall(): Boolean {
        try {
            val audioManager = (scope.get<Context>().getSystemService(Context.AUDIO_SERVICE)
                ?: throw UnsupportedOperationException("service audio not found")) as AudioManager

            return audioManager.mode.oneOf(
                AudioManager.MODE_IN_CALL,
                AudioManager.MODE_IN_COMMUNICATION
            )
        } catch (unsupportedException: Throwable) {
            Log.f("Cannot find audio system service", tag = LogTag.SYSTEM, throwable = unsupportedException)
        }
        return false
    }

    override fun hasNetworkConnection(): Boolean {
        try {
            val connectivityManager =
                (scope.get<Context>().getSystemService(Context.CONNECTIVITY_SERVICE)
                    ?: throw UnsupportedOperationException("service connectivity not found")) as ConnectivityManager

            // No active network, or no capabilities for it, means not connected, with no logging.
            val network = connectivityManager.activeNetwork ?: return false
            val activeNetwork: NetworkCapabilities = connectivityManager.getNetworkCapabilities(network) ?: return false

            // Only these four transports count; a network that reports only another transport,
            // such as TRANSPORT_VPN, returns false.
            return activeNetwork.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
                    activeNetwork.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ||
                    activeNetwork.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) ||
                    activeNetwork.hasTransport(NetworkCapabilities.TRANSPORT_BLUETOOTH)

        } catch (unsupportedException: Throwable) {
            Log.f(
                "Cannot find connectivity system service",
                tag = LogTag.NETWORK,
                throwable = unsupportedException
            )
        }
        return false
    }

    /**
     * Unlike isWifiEnabled, this requires the active network itself to use the Wi-Fi transport,
     * not merely the radio being on.
     */
    override fun isConnectedToWifi(): Boolean {
        try {
            val connectivityManager =
                (scope.get<Context>().getSystemService(Context.CONNECTIVITY_SERVICE)
                    ?: throw UnsupportedOperationException("service connectivity not found")) as ConnectivityManager

            val network = connectivityManager.activeNetwork ?: return false
            val activeNetwork: NetworkCapabilities = connectivityManager.getNetworkCapabilities(network) ?: return false

            return activeNetwork.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
        } catch (unsupportedException: Throwable) {
            Log.f(
                "Cannot find connectivity system service",
                tag = LogTag.NETWORK,
                throwable = unsupportedException
            )
        }
        return false
    }

    open fun isKeyguardSecure(): Boolean {
        try {
            val manager =
                (scope.get<Context>().getSystemService(Context.KEYGUARD_SERVICE)
                    ?: throw UnsupportedOperationException("service keyguard not found")) as KeyguardManager

            // True when a PIN, pattern or password is set, independent of whether the device is
            // currently locked.
            return manager.isDeviceSecure
        } catch (throwable: Throwable) {
            Log.f("Cannot find keyguard system service", tag = LogTag.DISTRACTION, throwable = throwable)
        }

        return false
    }

    open fun isDeviceUnlocked(): Boolean {
        try {
            val manager =
                (scope.get<Context>().getSystemService(Context.KEYGUARD_SERVICE)
                    ?: throw UnsupportedOperationException("service keyguard not found")) as KeyguardManager

            // Inverted from isDeviceLocked, so a failed lookup falls through to false and reads as
            // locked.
            return !manager.isDeviceLocked
        } catch (throwable: Throwable) {
            Log.f("Cannot find keyguard system service", tag = LogTag.SYSTEM, throwable = throwable)
        }

        return false
    }

    open fun isScreenOn(): Boolean {
        try {
            val powerManager =
                (scope.get<Context>().getSystemService(Context.POWER_SERVICE)
                    ?: throw UnsupportedOperationException("service power not found")) as PowerManager

            // Interactive state is used as the screen-on signal.
            return powerManager.isInteractive
        } catch (throwable: Throwable) {
            Log.f("Cannot retrieve screen brightness level", tag = LogTag.DISTRACTION, throwable = throwable)
        }

        return false
    }

    @Suppress("DEPRECATION")
    open fun isWifiEnabled(): Boolean {
        try {
            val manager = (scope.get<Context>().getSystemService(Context.WIFI_SERVICE)
                ?: throw UnsupportedOperationException("service wifi not found")) as WifiManager
            // Reflects whether the Wi-Fi radio is switched on, not whether a Wi-Fi network is
            // connected.
            return manager.isWifiEnabled
        } catch (throwable: Throwable) {
            Log.f("Cannot find wifi system service", tag = LogTag.SYSTEM, throwable = throwable)
        }

        return false
    }

    /**
     * Lookup failures of the scope are not caught here; a missing or non-PowerManager service
     * gives false.
     */
    override val isPowerSaveModeEnabled: Boolean
        get() = (scope.get<Context>().getSystemService(Context.POWER_SERVICE) as? PowerManager)
            ?.isPowerSaveMode ?: false

    override val isIgnoringBatteryOptimizations: Boolean
        get() {
            val context = scope.get<Context>()
            // Checks the exemption for this app's own package name.
            return (context.getSystemService(Context.POWER_SERVICE) as? PowerManager)
                ?.isIgnoringBatteryOptimizations(context.packageName) ?: false
        }

    /**
     * Exposed in decimal megabytes, via availableStorageMb.
     */
    override val freeDiskSpace: Double
        get() = availableStorageMb

    /*****  Device Settings  *****/

    open val primaryState: Result<Unit> get() = stateProvider?.resolve()?.let(::toResult) ?: Result.failure(FailureException())

    /**
     * A null provider gives a FailureException failure without calling anything; otherwise the
     * provider's raw value is converted by toResult.
     */
    open val packageState: Result<Unit> get() = packageStateProvider?.fetchState()?.let(::toResult) ?: Result.failure(FailureException())

    /**
     * Any throwable that RawResult.exceptionOf extracts becomes a failure; when it returns null
     * the outcome is Result.success(Unit).
     */
    private fun toResult(raw: Any): Result<Unit> =
        RawResult.exceptionOf(raw)?.let { Result.failure<Unit>(it) } ?: Result.success(Unit)
}
