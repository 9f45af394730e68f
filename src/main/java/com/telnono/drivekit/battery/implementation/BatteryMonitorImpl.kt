/*
 * Tracks the device battery through Android's BatteryManager, PowerManager and battery broadcasts,
 * derives a LOW or NORMAL mode from the level, the charging state and a configured threshold, and
 * passes changes to subscribed BatteryListeners. start subscribes to the configuration manager and
 * trip detector and registers a broadcast receiver whose callbacks recompute the mode and forward
 * level, charge and power-save changes. stop undoes the same steps in the same order. A
 * ReentrantLock guards state, mode, start, stop and refreshMode. Readings are queried fresh on
 * each property access, and failures yield -1 or false.
 */
package com.telnono.drivekit.battery.implementation

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.BatteryManager
import android.os.PowerManager
import androidx.core.content.ContextCompat
import com.telnono.drivekit.battery.BatteryListener
import com.telnono.drivekit.battery.BatteryMonitor
import com.telnono.drivekit.battery.BatteryMonitorState
import com.telnono.drivekit.battery.BatteryMonitorState.IDLE
import com.telnono.drivekit.battery.BatteryMonitorState.RUNNING
import com.telnono.drivekit.battery.model.BatteryChargeState
import com.telnono.drivekit.battery.model.BatteryChargeState.UNPLUGGED
import com.telnono.drivekit.battery.model.BatteryLevel
import com.telnono.drivekit.battery.model.BatteryLevel.NORMAL
import com.telnono.drivekit.bluetooth.model.DeviceInfo
import com.telnono.drivekit.configuration.ConfigurationListener
import com.telnono.drivekit.configuration.ConfigurationManager
import com.telnono.drivekit.configuration.model.Configuration
import com.telnono.drivekit.configuration.model.RemoteConfiguration
import com.telnono.drivekit.di.DriveKitDependencies
import com.telnono.drivekit.di.ScopedKoinComponent
import com.telnono.drivekit.eventdetector.model.CrashEvent
import com.telnono.drivekit.eventdetector.model.DetectedEvent
import com.telnono.drivekit.location.model.Location
import com.telnono.drivekit.logger.Log
import com.telnono.drivekit.logger.LogTag.BATTERY
import com.telnono.drivekit.logger.LogTarget.CONSOLE
import com.telnono.drivekit.motion.activity.model.MotionActivity
import com.telnono.drivekit.trip.model.Trip
import com.telnono.drivekit.trip.model.TripEvent
import com.telnono.drivekit.trip.model.TripState
import com.telnono.drivekit.trip.tripdetector.TripDetector
import com.telnono.drivekit.trip.tripdetector.TripDetectorListener
import com.telnono.octokit.observers.SubscriptionsBag
import com.telnono.octokit.propertydelegates.WeakReferenceDelegate
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.locks.Condition
import java.util.concurrent.locks.Lock
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import org.koin.core.scope.Scope

/**
 * The configuration manager and trip detector are fetched from the Koin scope when the object is
 * built and read with ?., so a null value skips subscribe and unsubscribe.
 */
open class BatteryMonitorImpl : BatteryMonitor, ConfigurationListener, ScopedKoinComponent,
    TripDetectorListener {
    //region koin scope
    override val scope: Scope
        get() = DriveKitDependencies.scope()
    //endregion
    //region configuration manager
    /**
     * Configuration manager to get configuration from.
     */
    private val configurationManager by WeakReferenceDelegate(scope.get<ConfigurationManager>())
    //endregion
    //region trip detector
    /**
     * Trip detector.
     */
    private val tripDetector by WeakReferenceDelegate(scope.get<TripDetector>())
    //endregion
    //region listeners
    override val listeners = SubscriptionsBag<BatteryListener>()
    //endregion
    //region synchronization
    private val lock: Lock = ReentrantLock()
    /**
     * Signalled under the lock after each state change in start and stop.
     */
    private val condition: Condition = lock.newCondition()
    private val executor: ExecutorService = Executors.newSingleThreadExecutor()
    //endregion
    //region state
    override var state: BatteryMonitorState = IDLE
        get() = lock.withLock { field }
        set(value) = lock.withLock { field = value }

    /**
     * Last published mode, starting at NORMAL; refreshMode compares against it so listeners only
     * hear about real changes.
     */
    override var mode: BatteryLevel = NORMAL
        get() = lock.withLock { field }
        set(value) = lock.withLock { field = value }
    //endregion
    //region notification
    fun notifyModeChanged(mode: BatteryLevel) = listeners.forEachListener {
        // Each notify helper passes one value to every subscribed BatteryListener. Listener
        // methods have empty defaults, so a listener only overrides the events it needs.
        it.onBatteryModeChanged(mode)
    }

    fun notifyStateChanged(state: BatteryChargeState) = listeners.forEachListener {
        it.onBatteryStateChanged(state)
    }

    fun notifyLevelChanged(level: Int) = listeners.forEachListener {
        it.onBatteryLevelChanged(level)
    }

    fun notifyPowerSaveModeChanged(powerSaveMode: Boolean) = listeners.forEachListener {
        it.onBatteryPowerSaveModeChanged(powerSaveMode)
    }
    //endregion
    //region status computation
    fun computeMode(): BatteryLevel {
        //return low mode if enabled and battery is not charging, normal mode otherwise
        return if (isLowBattery && chargingState == UNPLUGGED)
            // Example: 12% with a 0.15 threshold is LOW while UNPLUGGED but NORMAL under any other
            // charge state.
            BatteryLevel.LOW else BatteryLevel.NORMAL
    }

    override val batteryCapacity: Int
        get() { return try {
            // A missing service is turned into an exception so the catch below returns -1.
            val mBatteryManager = (scope.get<Context>().getSystemService(
                Context.BATTERY_SERVICE
            ) ?: throw UnsupportedOperationException("service ${Context.BATTERY_SERVICE} not found")) as BatteryManager
            var capacity: Int = mBatteryManager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CHARGE_COUNTER)
            // Either extreme integer is treated as no reading and reported as -1.
            if (capacity == Int.MIN_VALUE || capacity == Int.MAX_VALUE)
                return -1
            // charge counter (in µAh) scaled by the current battery level
            val batteries = batteryLevel.toFloat()
            // Dividing the remaining charge by the charged fraction estimates full capacity:
            // 2,000,000 µAh at 50% gives 2000 / 0.5 = 4000 mAh.
            capacity = ((capacity / 1000.0f) / (batteries / 100)).toInt()
            capacity
        } catch (ex: Throwable) {
            // Any exception, including a failed cast, is logged and gives -1.
            Log.f("Cannot find ${Context.BATTERY_SERVICE} system service", throwable = ex, tag = BATTERY)
            -1
        } }
    override val isLowBattery: Boolean
        get() {
            // The percentage becomes a fraction to match the threshold: 15% becomes 0.15, which is
            // low against a 0.2 threshold.
            val level = batteryLevel / 100.0f
            // With no configuration manager or configuration, the threshold is 0.0, so no level of
            // 0% or more counts as low.
            return level < (configurationManager?.getConfiguration()?.lowBatteryModeThreshold ?: 0.0f)
        }
    override val isPowerSaveMode: Boolean
        get() = try {
            ((scope.get<Context>().getSystemService(Context.POWER_SERVICE)
                ?: throw UnsupportedOperationException("service ${Context.POWER_SERVICE} not found")) as PowerManager)
                .isPowerSaveMode
        } catch (ex: Throwable) {
            Log.f("Cannot find ${Context.POWER_SERVICE} system service", throwable = ex, tag = BATTERY)
            // If PowerManager cannot be reached, power save is reported as off.
            false
        }

    override val chargingState: BatteryChargeState
        get() {
            // Registering a null receiver for ACTION_BATTERY_CHANGED registers nothing and returns
            // the last sticky battery intent. It is read anew on every access.
            val batteryStatus = ContextCompat.registerReceiver(
                scope.get<Context>(),
                null,
                IntentFilter(Intent.ACTION_BATTERY_CHANGED),
                ContextCompat.RECEIVER_NOT_EXPORTED
            ) ?: return UNPLUGGED //assume charging is unplugged
            return BatteryChargeState.fromIntent(batteryStatus)
        }


    override val batteryLevel: Int
        get() = try {
            val mBatteryManager = (scope.get<Context>().getSystemService(
                Context.BATTERY_SERVICE
            ) ?: throw UnsupportedOperationException("service ${Context.BATTERY_SERVICE} not found")) as BatteryManager
            // Remaining charge as a percentage, 0 to 100.
            mBatteryManager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY)
        } catch (ex: Throwable) {
            Log.f("Cannot find ${Context.BATTERY_SERVICE} system service", throwable = ex, tag = BATTERY)
            -1
        }
    //endregion
    //region events
    fun refreshMode() = lock.withLock {
        // The compare and set run under the lock, so concurrent triggers cannot both see the old
        // mode and notify twice. The lock is reentrant, so the mode getter and setter can take it
        // again.
        val newMode = computeMode()
        if (mode != newMode) {
            Log.i("Battery mode changed: $newMode", tag = BATTERY)
            // The new mode is stored before listeners are notified, and notification happens while
            // the lock is still held.
            mode = newMode

            //notify listeners
            notifyModeChanged(newMode)
        }
    }

    //endregion
    //region battery global state receiver
    val stateHolder: BatteryReceiver by lazy { BatteryReceiver() }

    /**
     * Registers the single lazily created BatteryReceiver for battery, power connection and
     * power-save broadcasts, then connects its callbacks to this monitor.
     */
    open fun registerBatteryReceiver() {
        //register broadcast receiver
        val filter = IntentFilter().apply {
            addAction(Intent.ACTION_BATTERY_CHANGED)
            addAction(Intent.ACTION_POWER_CONNECTED)
            addAction(Intent.ACTION_POWER_DISCONNECTED)
            addAction(PowerManager.ACTION_POWER_SAVE_MODE_CHANGED)
        }
        ContextCompat.registerReceiver(
            scope.get<Context>(),
            stateHolder,
            filter,
            ContextCompat.RECEIVER_NOT_EXPORTED
        )
        stateHolder.run {
            // A battery change may cross the low threshold, so the mode is recomputed before the
            // fresh level is sent.
            onBatteryChanged = {
                refreshMode()
                notifyLevelChanged(batteryLevel)
            }
            // LOW requires UNPLUGGED, so a power connection change can flip the mode; it is
            // refreshed before the new charge state is sent.
            onPowerConnected = {
                refreshMode()
                notifyStateChanged(chargingState)
            }
            // Power save does not enter the mode computation, so only the current flag is re-read
            // and forwarded.
            onPowerSaveChanged = {
                notifyPowerSaveModeChanged(isPowerSaveMode)
            }
        }
    }

    open fun unregisterBatteryReceiver() {
        //unregister broadcast receiver
        val context = scope.get<Context>()
        try {
            // unregisterReceiver throws if the receiver is not registered; that is logged rather
            // than propagated.
            context.unregisterReceiver(stateHolder)
        } catch (ex: Throwable) {
            Log.e("Unable to unregister broadcast receiver broadcastReceiver", throwable = ex, tag = BATTERY)
        }
        //cleanup
        stateHolder.run {
            // Clearing the callbacks drops the receiver's references to this monitor; the next
            // registration assigns them again.
            onBatteryChanged = null
            onPowerSaveChanged = null
            onPowerConnected = null
        }
    }
    //endregion
    //region events

    /**
     * Called when configuration is updated.
     * Refresh current mode when the low battery threshold changes.
     */
    override fun onConfigurationUpdated(
        oldConfiguration: Configuration,
        newConfiguration: Configuration
    ) {
        // Only a threshold change can alter the computed mode, so other configuration edits skip
        // the recompute.
        if (oldConfiguration.lowBatteryModeThreshold != newConfiguration.lowBatteryModeThreshold)
            refreshMode()
    }

    /**
     * Trip callbacks other than start and stop are empty; those two only log the battery level
     * read at that moment.
     */
    override fun onTripLocationUpdated(location: Location, trip: Trip?) {}
    override fun onTripEventReceived(event: DetectedEvent, device: DeviceInfo, trip: Trip?) {}
    override fun onTripActivityUpdated(activity: MotionActivity, trip: Trip?) {}
    override fun onTripStateMachineUpdated(state: TripState, event: TripEvent) {}
    override fun onTripCrashReceived(
        crash: CrashEvent,
        device: DeviceInfo,
        trip: Trip?
    ) {
    }

    override fun onTripNotStarted(trip: Trip) {}

    override fun onTripStarted(trip: Trip) {
        Log.i("Battery at trip start: ${batteryLevel}%", tag = BATTERY)
    }
    override fun onTripStopped(trip: Trip) {
        Log.i("Battery at trip stop: ${batteryLevel}%", tag = BATTERY)
    }

    /**
     * Called when remote configuration is updated.
     */
    override fun onRemoteConfigurationUpdated(
        oldConfiguration: RemoteConfiguration,
        newConfiguration: RemoteConfiguration
    ) {
    }
    //endregion

    override fun start() = lock.withLock {
        //return if already running
        if (state != IDLE) {
            // A second start while RUNNING only logs to the console.
            Log.v("Not starting battery monitor it is already running", tag = BATTERY, target = CONSOLE)
            return@withLock
        }

        if (isPowerSaveMode) {
            Log.w("Starting battery monitor (power save mode enabled)", tag = BATTERY)
        }
        else {
            Log.i("Starting battery monitor", tag = BATTERY)
        }

        //register listeners to necessary sources
        configurationManager?.subscribe(this, executor)
        // Both subscriptions receive the single-thread executor. The receiver is registered last,
        // and state becomes RUNNING in the same lock hold.
        tripDetector?.subscribe(this, executor)
        registerBatteryReceiver()

        //set running state
        state = RUNNING

        //notify state change
        condition.signalAll()
    }

    override fun stop() = lock.withLock {
        //return if already stopped
        if (state != RUNNING) {
            // Only a RUNNING monitor is torn down; stop while IDLE only logs.
            Log.v("Not stopping battery monitor because it is not running", tag = BATTERY, target = CONSOLE)
            return@withLock
        }

        Log.i("Stopping battery monitor", tag = BATTERY)

        //unregister listeners and the battery receiver
        configurationManager?.unsubscribe(this)
        // Teardown removes the subscriptions, unregisters the receiver and clears its callbacks,
        // then returns state to IDLE so start can run again.
        tripDetector?.unsubscribe(this)
        unregisterBatteryReceiver()

        //set idle state
        state = IDLE

        //notify state change
        condition.signalAll()
    }
}
