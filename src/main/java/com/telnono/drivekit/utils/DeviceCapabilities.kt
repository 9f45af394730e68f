package com.telnono.drivekit.utils

import android.Manifest
import android.app.PendingIntent
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.pm.PackageManager
import android.location.LocationManager
import android.os.Build
import androidx.core.content.ContextCompat
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.huawei.hms.api.HuaweiApiAvailability
import com.telnono.drivekit.di.DriveKitDependencies
import com.telnono.drivekit.di.ScopedKoinComponent
import com.telnono.octokit.common.Version
import com.telnono.octokit.common.toVersion
import java.util.Locale
import org.koin.core.scope.Scope

/**
 * This class provides information regarding the current device's hardware and software capabilities
 */
internal object DeviceCapabilities: ScopedKoinComponent {
    /**
     * Parsed once when the object loads. getSdkVersionName rebuilds it as major.minor.patch.
     */
    private val sdkVersion = "3.1.1".toVersion()

    override val scope: Scope
        get() = DriveKitDependencies.getDriveKitScope()

    /**
     * Gets the current application's version code.
     * @return version code | "" Could not retrieve the version code
     */
    fun getAppVersionCode(): String {
        // Only a missing package is caught. A failure to resolve Context from the scope still
        // propagates.
        return try {
            val context: Context = scope.get()
            val pInfo = context.packageManager.getPackageInfo(context.packageName, 0)
            // longVersionCode exists only from API 28 (P); older releases expose just the int
            // versionCode.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) pInfo.longVersionCode.toString() else pInfo.versionCode.toString()
        } catch (e: PackageManager.NameNotFoundException) {
            ""
        }
    }

    /**
     * Gets the current application's package name.
     * @return Application's package name
     */
    fun getPackageName(): String {
        val context = scope.get<Context>()
        return context.applicationInfo.packageName
    }

    /**
     * Gets the current application's name. The returned name is localized when possible.
     * @return Application's name
     */
    fun getAppName(): String {
        val context: Context = scope.get()
        val applicationInfo = context.applicationInfo
        val labelId = applicationInfo.labelRes
        // labelRes is 0 when the label is a plain string rather than a resource. In that case it
        // falls back to nonLocalizedLabel, then to "".
        return if (labelId != 0) context.getString(labelId) else applicationInfo.nonLocalizedLabel?.toString() ?: ""
    }

    /**
     * Gets the current application's version name.
     * @return version name | "" Could not retrieve the version name or the version does not exist for the package
     */
    fun getVersionName(): String {
        // Any failure, including Context resolution, yields "". A null versionName does too.
        return try {
            val context: Context = scope.get()
            val packageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
            packageInfo.versionName ?: ""
        } catch (e: Throwable) {
            ""
        }
    }

    /**
     * Gets the device manufacturer.
     * @return Manufacturer of the current device.
     */
    fun getManufacturer(): String {
        // Capitalize first letter of Manufacturer name
        val manufacturer: String = Build.MANUFACTURER

        // An empty name is returned unchanged, so indexing [0] never goes out of range.
        return if (manufacturer.isEmpty()) manufacturer else {
            capitalize(manufacturer[0]) + manufacturer.substring(1)
        }
    }

    /**
     * Title-cases the character in the default locale only when it is lowercase. Any other
     * character is returned as is.
     */
    private val capitalize: (Char) -> String =
        { if (it.isLowerCase()) it.titlecase(Locale.getDefault()) else it.toString() }

    /**
     * Gets the current running device's name.
     * @return Device's name
     */
    fun getDeviceName(): String {
        val manufacturer: String = getManufacturer()
        val deviceModel = getModel()

        // Case-insensitive prefix check avoids repeating the brand. Manufacturer "Maker" with
        // model "maker X1" gives "maker X1"; with model "X1" it gives "Maker X1".
        return if (!deviceModel.lowercase(Locale.getDefault())
                .startsWith(manufacturer.lowercase(Locale.getDefault()))
        ) manufacturer + " " + deviceModel else deviceModel
    }

    /**
     * Gets the device model.
     * @return Model of the current device.
     */
    fun getModel(): String {
        // Capitalize first letter of model name
        val model: String = Build.MODEL

        return if (model.isEmpty()) model else capitalize(model[0]) + model.substring(1)
    }

    /**
     * Gets the SDK's supported Operating System name .
     * @return the name of the supported Operating System name
     */
    fun getOsName(): String {
        return "Android"
    }

    /**
     * Gets the current device's Operating System version.
     * @return the version name/number of the current device's Operating System
     */
    fun getOsVersion(): String {
        var osVersion = Build.VERSION.RELEASE.toString()
        // Replace symbols not included in [\w-.,]
        for (i in 0 until osVersion.length) {
            val c = osVersion[i]
            if (!Character.isLetterOrDigit(c) && c != '-' && c != '_' && c != '.' && c != ',') {
                osVersion = osVersion.replace(c, '.')
            }
        }
        return osVersion
    }

    /**
     * From API 31 (S) a PendingIntent must declare its mutability, so FLAG_MUTABLE is added there.
     * Older releases get only FLAG_UPDATE_CURRENT.
     */
    fun pendingIntentFlags() = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
        PendingIntent.FLAG_MUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
    else
        PendingIntent.FLAG_UPDATE_CURRENT

    /**
     * Gets the build version of the SDK.
     */
    fun getSdkVersion(): Version {
        return sdkVersion
    }

    /**
     * Gets the full build version name of the SDK.
     */
    fun getSdkVersionName(): String = "${sdkVersion.major}.${sdkVersion.minor}.${sdkVersion.patch}"

    /**
     * Returns the information about whether the Bluetooth service is available or not.
     */
    fun isBluetoothEnabled(): Boolean {
        // A missing service or adapter is turned into an exception so that, like any other
        // failure, it reports false.
        return try {
            val context: Context = scope.get()
            val mManager = context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager?
            mManager?.adapter?.isEnabled ?: throw UnsupportedOperationException("service bluetooth not found")
        } catch (e: Throwable) {
            false
        }
    }

    /**
     * Returns the information about whether the Google Play Services is available or not on the current device.
     */
    fun hasPlayServices(): Boolean {
        return try {
            val context = scope.get<Context>()
            // Only SUCCESS counts as available. Every other result code, and any thrown error,
            // gives false.
            GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS
        } catch (t: Throwable) {
            false
        }
    }

    /**
     * Returns the information about whether location permissions were granted or not.
     */
    fun hasLocationPermission(): Boolean {
        val context: Context = scope.get()
        val hasCoarseLocationPermission =
            ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
        val hasFineLocationPermission =
            ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
        // Background location exists only from API 29 (Q). Below that it is treated as granted.
        val hasBackGroundLocationPermission = Build.VERSION.SDK_INT < Build.VERSION_CODES.Q || ContextCompat.checkSelfPermission(
            context,
            Manifest.permission.ACCESS_BACKGROUND_LOCATION
        ) == PackageManager.PERMISSION_GRANTED

        // All three must be granted; coarse or fine alone returns false.
        return hasCoarseLocationPermission && hasFineLocationPermission && hasBackGroundLocationPermission
    }

    /**
     * Returns the information about whether the device has GPS or not.
     */
    fun hasGpsFeature(): Boolean {
        val context = scope.get<Context>()
        return context.packageManager.hasSystemFeature(PackageManager.FEATURE_LOCATION_GPS)
    }

    /**
     * Returns the information about whether has GPS is enabled or not.
     */
    fun isLocationServiceEnabled(): Boolean {
        // A missing LocationManager throws and is then caught, so the result is false rather than
        // null.
        return try {

            val context = scope.get<Context>()
            val manager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager?
            manager?.isProviderEnabled(LocationManager.GPS_PROVIDER)
                ?: throw UnsupportedOperationException("service location not found")
        } catch (e: Throwable) {
            false
        }
    }

    /**
     * Returns the information about whether the Huawei Mobile Services is available or not on the current device.
     */
    fun hasHms(): Boolean {
        // Any thrown error while querying availability returns false.
        return try {
            val context = scope.get<Context>()
            HuaweiApiAvailability.getInstance().isHuaweiMobileServicesAvailable(context) == ConnectionResult.SUCCESS
        } catch (t: Throwable) {
            false
        }
    }

    /**
     * Activity recognition through Google Play Services.
     */
    fun supportsLegacyActivityRecognition(): Boolean = hasPlayServices()

    /**
     * Activity recognition through Huawei Mobile Services, the alternative without Play Services.
     */
    fun supportsAltActivityRecognition(): Boolean = hasHms()
}
