/*
 * Tests BatteryMonitorImpl with Robolectric's battery shadow and broadcasts. `battery` sets the
 * capacity property and sends a sticky ACTION_BATTERY_CHANGED with a charge status, and `send`
 * delivers plain power broadcasts; both idle the main looper afterwards. The subscribed listener
 * records levels, charge states, battery modes and power-save flags in one list, in the order
 * heard.
 */
package com.telnono.drivekit.detectors

import android.content.Context
import android.content.Intent
import android.os.BatteryManager
import android.os.Looper
import com.telnono.drivekit.battery.BatteryListener
import com.telnono.drivekit.battery.BatteryMonitor
import com.telnono.drivekit.battery.implementation.BatteryMonitorImpl
import com.telnono.drivekit.battery.model.BatteryChargeState
import com.telnono.drivekit.battery.model.BatteryLevel
import com.telnono.drivekit.configuration.ConfigurationManager
import com.telnono.drivekit.di.DriveKitDependencies
import com.telnono.drivekit.di.TripDetectorDefinition
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BatteryMonitorTest : DetectorTestBase() {

    private val context = RuntimeEnvironment.getApplication()
    private val heard = mutableListOf<Any>()

    /**
     * Registers the trip detector definition and the monitor beside the base's configuration
     * manager.
     */
    private fun monitor(): BatteryMonitor {
        provide {
            scoped(definition = TripDetectorDefinition)
            scoped<BatteryMonitor> { BatteryMonitorImpl() }
        }
        return DriveKitDependencies.scope().get<BatteryMonitor>().apply {
            subscribe(object : BatteryListener {
                override fun onBatteryModeChanged(mode: BatteryLevel) { heard.add(mode) }
                override fun onBatteryStateChanged(state: BatteryChargeState) { heard.add(state) }
                override fun onBatteryLevelChanged(level: Int) { heard.add(level) }
                // Power-save changes are recorded as "save=" strings, which sets them apart from
                // the other entries.
                override fun onBatteryPowerSaveModeChanged(powerSaveMode: Boolean) { heard.add("save=$powerSaveMode") }
            }, direct)
        }
    }

    private fun battery(level: Int, status: Int) {
        val manager = context.getSystemService(Context.BATTERY_SERVICE) as BatteryManager
        shadowOf(manager).setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, level)
        // A sticky broadcast is kept, so a receiver registered later still gets the latest one.
        @Suppress("DEPRECATION")
        context.sendStickyBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_STATUS, status))
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun send(action: String) {
        context.sendBroadcast(Intent(action))
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun levelAndChargeChangesAreReported() {
        monitor().start()
        battery(42, BatteryManager.BATTERY_STATUS_DISCHARGING)
        battery(43, BatteryManager.BATTERY_STATUS_CHARGING)
        send(Intent.ACTION_POWER_CONNECTED)
        // Per the asserted list, the status extra yields only levels, and only
        // ACTION_POWER_CONNECTED gives the CHARGING state.
        assertEquals(listOf<Any>(42, 43, BatteryChargeState.CHARGING), heard)
    }

    @Test
    fun lowModeNeedsALevelUnderTheThresholdAndNoCharger() {
        val monitor = monitor()
        DriveKitDependencies.scope().get<ConfigurationManager>().apply {
            // A threshold of 0.2 puts low mode under 20 percent.
            setConfiguration(getConfiguration().copy(lowBatteryModeThreshold = 0.2f))
        }
        monitor.start()
        battery(15, BatteryManager.BATTERY_STATUS_CHARGING)
        battery(15, BatteryManager.BATTERY_STATUS_DISCHARGING)
        battery(30, BatteryManager.BATTERY_STATUS_DISCHARGING)
        // Each broadcast reports its level, after any mode change it causes: 15 while charging
        // gives just 15, 15 discharging gives LOW then 15, and 30 gives NORMAL then 30.
        assertEquals(listOf<Any>(15, BatteryLevel.LOW, 15, BatteryLevel.NORMAL, 30), heard)
    }

    @Test
    fun capacityIsTheFullChargeInMilliampHours() {
        val manager = context.getSystemService(Context.BATTERY_SERVICE) as BatteryManager
        // The charge counter is in microampere-hours: 2,000,000 µAh at 50 percent scales to
        // 4,000,000 µAh full, which is 4000 mAh.
        shadowOf(manager).setIntProperty(BatteryManager.BATTERY_PROPERTY_CHARGE_COUNTER, 2_000_000)
        shadowOf(manager).setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, 50)
        assertEquals(4000, monitor().batteryCapacity)
    }
}
