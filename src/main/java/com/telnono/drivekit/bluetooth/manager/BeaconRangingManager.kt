/*
 * Ranges nearby beacons with the AltBeacon library and passes each ranged batch to subscribed
 * listeners. Construction sets up the process-wide BeaconManager with one custom parser and
 * continuous scanning. startRanging moves the lifecycle owner into its ranging task and tries to
 * enable foreground-service scanning. On the main thread, it then observes the region's
 * ranged-beacons LiveData and starts ranging. Each emission is logged and fanned out through
 * dispatchBeacons, and stopRanging runs the stop lifecycle task and stops ranging on the main
 * thread.
 */
package com.telnono.drivekit.bluetooth.manager

import android.content.Context
import androidx.lifecycle.Observer
import com.telnono.drivekit.di.DriveKitDependencies
import com.telnono.drivekit.di.ScopedKoinComponent
import com.telnono.drivekit.extensions.toBluetoothDevice
import com.telnono.drivekit.logger.Log
import com.telnono.drivekit.logger.LogTag
import com.telnono.drivekit.service.DriveKitService
import com.telnono.drivekit.utils.BeaconLifecycleOwner
import com.telnono.octokit.common.executeOnMainThread
import com.telnono.octokit.extensions.iso8601
import com.telnono.octokit.observers.ListenedBy
import com.telnono.octokit.observers.SubscriptionsBag
import org.altbeacon.beacon.Beacon
import org.altbeacon.beacon.BeaconManager
import org.altbeacon.beacon.BeaconParser
import org.altbeacon.beacon.Region
import org.koin.core.scope.Scope
import java.util.concurrent.Executor

internal class BeaconRangingManager : ListenedBy<BeaconScanListener>, ScopedKoinComponent {

    override val listeners = SubscriptionsBag<BeaconScanListener>()

    /**
     * getInstanceForApplication returns an application-wide instance, so the parser and scan
     * settings in init apply to every user of it in the process.
     */
    private val beaconManager: BeaconManager = BeaconManager.getInstanceForApplication(scope.get<Context>())

    private val lifecycleOwner = BeaconLifecycleOwner()

    /**
     * All three identifiers are null, so the region matches any beacon the parser accepts.
     */
    private val region = Region("B810.regionID", null, null, null)

    private val rangingObserver = Observer<Collection<Beacon>> { beacons ->
        onBeaconsRanged(beacons)
    }

    override val scope: Scope
        get() = DriveKitDependencies.getDriveKitScope()

    init {
        BeaconManager.setDebug(false)
        beaconManager.beaconParsers.clear()
        val beaconParser = BeaconParser().setBeaconLayout("m:4-5=b810,i:4-19,i:20-21,i:22-23,i:20-23,p:24-24")
        beaconParser.setHardwareAssistManufacturerCodes(arrayOf(0x004c).toIntArray()) // Apple manufacturer
        // Clearing just before adding leaves this parser as the only one, so the library's default
        // layouts are not matched.
        beaconManager.beaconParsers.clear()
        beaconManager.beaconParsers.add(beaconParser)

        // With scheduled scan jobs off and no pause between background scans, scanning runs
        // continuously instead of in spaced cycles.
        beaconManager.setEnableScheduledScanJobs(false)
        beaconManager.setBackgroundBetweenScanPeriod(0L)
    }

    fun startRanging() {
        executeOnMainThread(BeaconLifecycleOwner.StartRangingLifecycleTask(lifecycleOwner))
        try {
            beaconManager.enableForegroundServiceScanning(
                DriveKitService.foregroundNotification() ?: throw IllegalStateException("Foreground notification not found"),
                1337
            )
        } catch (e: Throwable) {
            // A missing notification or a failed enable falls back to scanning without the
            // foreground service, so ranging still starts.
            Log.w("Foreground service scanning not enabled", throwable = e, tag = LogTag.TAG)
            beaconManager.disableForegroundServiceScanning()
        }
        // LiveData.observe must be called on the main thread, so observing and starting are posted
        // there together.
        executeOnMainThread {
            beaconManager.getRegionViewModel(region).rangedBeacons.observe(lifecycleOwner, rangingObserver)
            beaconManager.startRangingBeacons(region)
        }
    }

    fun stopRanging() {
        executeOnMainThread(BeaconLifecycleOwner.StopRangingLifecycleTask(lifecycleOwner))
        executeOnMainThread {
            beaconManager.stopRangingBeacons(region)
        }
    }

    fun addListener(listener: BeaconScanListener, executor: Executor) = subscribe(listener, executor)

    fun removeListener(listener: BeaconScanListener) = unsubscribe(listener)

    /**
     * Delivers a list to every subscriber, whether it comes from ranging or from a direct call.
     */
    fun dispatchBeacons(beacons: List<Beacon>) {
        listeners.forEachListener { it.onBeaconsRanged(beacons) }
    }

    private fun onBeaconsRanged(beacons: Collection<Beacon>) {
        val message = "Ranged ${beacons.size} beacons"
        Log.d(
            message,
            if (beacons.isNotEmpty()) {
                // Detail line repeats the summary followed by every beacon that maps to a device
                "$message: " + beacons.mapNotNull { it.toBluetoothDevice() }
                    .joinToString(", ") {
                        """(type=${it.type}, id=${it.id}, lastSeenDate=${it.lastSyncTime.iso8601})"""
                    }
            } else {
                // An empty batch gets only the summary line.
                null
            },
            tag = LogTag.TAG
        )

        // Copies the collection into the List type dispatchBeacons takes.
        dispatchBeacons(beacons.toList())
    }
}
