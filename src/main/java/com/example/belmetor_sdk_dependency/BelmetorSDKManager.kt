/*
 * Wraps the BelmetorSDK JDriveKit object in one process-wide manager and also acts as its event
 * handler. setup must run first: it stores the context and icon name, registers this object with
 * the SDK, and then configures the SDK with the app name and icon. start registers a device with a
 * voucher id and registration code. stopTracking and sdkVersion pass straight through to the SDK.
 * Of the SDK callbacks, only trip start and trip stop do anything: each posts a local notification
 * through showNotification, using the context that setup stored.
 */
package com.example.belmetor_sdk_dependency

import android.app.Application
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context

import androidx.core.app.NotificationCompat

import com.belmetor.jooyrcarsdk.modules.BelmetorSDK
import com.belmetor.jooyrcarsdk.modules.data.models.EventDistractionModel
import com.belmetor.jooyrcarsdk.modules.data.models.EventTripModel
import com.belmetor.jooyrcarsdk.modules.interfaces.BelmetorSDKHandler

import java.util.Date

/**
 * The handler that setup passes to the SDK is this same instance, so SDK events reach the object
 * that shared() returns.
 */
class BelmetorSDKManager : BelmetorSDKHandler {
    /**
     * Stays null until setup runs. While it is null, getIcon returns the launcher icon and
     * showNotification posts nothing.
     */
    var currentContext: Context? = null
    /**
     * A drawable resource name, not an id. getIcon resolves it on each call.
     */
    var iconName: String? = null

    companion object {
        /**
         * Locks on the companion object, so concurrent first calls still create only one manager.
         * Every later call returns that same instance.
         */
        fun shared(): BelmetorSDKManager {
            return synchronized(this){
                if (instance == null) {
                    instance = BelmetorSDKManager()
                }
                instance!!
            }
        }
        /**
         * Volatile makes a write from one thread visible to other threads.
         */
        @Volatile
        private var instance: BelmetorSDKManager? = null
    }

    /**
     * Looks up the drawable named by iconName in the current package; getIdentifier returns 0 when
     * no such drawable exists, and the launcher icon is returned instead.
     */
    fun getIcon(): Int {
        if (currentContext != null && currentContext?.resources != null) {
            val id = currentContext!!.resources.getIdentifier(iconName, "drawable", currentContext?.packageName)
            return if (id != 0) id else R.mipmap.ic_launcher
        }else
            return R.mipmap.ic_launcher
    }

    /**
     * The context must be an Application. An Activity or other Context fails the cast and throws
     * ClassCastException. The icon and context are stored before the SDK calls so that getIcon,
     * evaluated for the setup call, can already resolve the icon.
     */
    fun setup(context: Context, icon: String){
        iconName = icon
        currentContext = context
        val jDriveKit = BelmetorSDK.JDriveKit
        jDriveKit.initialize(
            context as Application,
            this
        )
        jDriveKit.setup(
            context = context as Application,
            appName = context.getString(R.string.app_name),
            iconId = getIcon(),
            null)
    }


    fun sdkVersion(): String {
        return BelmetorSDK.JDriveKit.sdkVersion()
    }

    fun stopTracking() {
        val jDriveKit = BelmetorSDK.JDriveKit
        jDriveKit.stopTracking()
    }

    /**
     * Suspends until the SDK registration finishes and returns the SDK's pair unchanged: a success
     * flag and an optional exception. It uses the applicationContext, so any Context whose
     * application is an Application works here. The two endpoint addresses are fixed arguments.
     */
    suspend fun start(context: Context, voucherId: String, registrationCode: String): Pair<Boolean, Exception?> {
        val jDriveKit = BelmetorSDK.JDriveKit
        return jDriveKit.register(context.applicationContext as Application, voucherId,"https://api.telnono.net:56841", registrationCode,"https://management.iot-hub.telnono.net/")
    }

    /**
     * Posts a notification only when setup has stored a context. Otherwise the call does nothing.
     */
    fun showNotification(title: String, content: String){

        val localContext = currentContext

        if (localContext != null) {
            // Android returns the notification service as Any, so it is cast to
            // NotificationManager.
            val manager = localContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

            // Create a notification channel
            val channel = NotificationChannel(
                "updates",
                "Updates",
                NotificationManager.IMPORTANCE_DEFAULT
            )
            channel.description = "Notifications about app updates"
            // The channel is created before posting, because on Android 8 and later a notification
            // sent to the "updates" channel appears only if that channel exists. Calling this
            // again with the same id does not reset the channel's settings.
            manager.createNotificationChannel(channel)

            // Create the notification
            val builder = NotificationCompat.Builder(localContext, "updates")
                .setContentTitle(title)
                .setContentText(content)
                .setSmallIcon(getIcon()) // Notification icon
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)

            // Show the notification
            val notificationId = Date().time.toInt()
            val notification = builder.build()
            // notificationId is the current time in milliseconds, cut to an Int. Calls in
            // different milliseconds usually get different ids and show as separate notifications.
            // Two calls in the same millisecond share an id, so the later one replaces the
            // earlier.
            manager.notify(notificationId, notification)
        }

    }

    //region BelmetorSDKHandler Methods
    override fun onDeviceScanStarted() {
    }

    /**
     * Scan, connection, calibration, crash and firmware callbacks have empty bodies, so these SDK
     * events have no effect here.
     */
    override fun onDeviceScanFinished() {
    }

    override fun onDeviceScanError() {
    }

    override fun onDeviceConnected(serialNumber: String) {
    }

    override fun onDeviceDisconnected(serialNumber: String) {
    }

    override fun onDeviceConnectError(serialNumber: String, exception: Exception) {
    }

    override fun onDeviceCalibrationStarted(serialNumber: String) {
    }

    override fun onDeviceCalibrationFinished(serialNumber: String) {
    }

    override fun onDeviceCalibrationError(serialNumber: String, exception: Exception) {
    }

    override fun onCrashEvent(deviceId: String) {

    }

    override fun onFirmwareUpdateAvailable(serialNumber: String) {
    }

    override fun onDeviceUpdateStateChanged(serialNumber: String) {
    }

    /**
     * Trip start and trip stop each post a notification with a fixed title and an empty body.
     * Nothing appears if setup has not stored a context.
     */
    override fun onTripStarted() {
        showNotification("Inicio de viaje", "")
    }

    override fun onTripStopped(tripId: String) {
        showNotification("Fin de viaje", "")
    }

    override fun onTripEvent(deviceId: String, event: EventTripModel) {
    }

    override fun onDistractionEvent(
        action: String,
        event: EventDistractionModel
    ) {
    }

    /**
     * Permission, authentication, account, power-saving and auto-start reports also have empty
     * bodies.
     */
    override fun onMissingPermission(permission: String) {
    }

    override fun onAuthenticationFailed() {
    }

    override fun onAccountExpired() {
    }

    override fun onFailureMakeActionForPowerSaving(message: String) {
    }

    override fun onNoActionMakeActionForPowerSaving(message: String) {
    }

    override fun onFailureMakeActionForProcessAutoStart(message: String) {
    }

    override fun onNoActionMakeActionForProcessAutoStart(message: String) {
    }
    //endregion BelmetorSDKHandler Methods
}
