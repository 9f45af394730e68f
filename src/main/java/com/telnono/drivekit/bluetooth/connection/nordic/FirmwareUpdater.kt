/*
 * Runs a Nordic DFU firmware update for one device and turns the DFU library's callbacks into
 * UpdateState events for subscribed NordicConnectionCallback listeners. A start method gets the
 * Android Context from the DriveKit Koin scope and registers the progress and log listeners. It
 * then configures a DfuServiceInitiator with the device's MAC address and the zip, and keeps the
 * returned controller. After that, state changes arrive through progressListener. It records the
 * last DFU phase in dfuStatus, runs a 240-second timer while the device enters DFU mode, and
 * merges multi-part progress into one percentage. It clears the shared state when the update
 * completes, aborts, fails or times out.
 */
package com.telnono.drivekit.bluetooth.connection.nordic

import android.content.Context
import android.net.Uri
import com.telnono.drivekit.bluetooth.model.ConfigurationException
import com.telnono.drivekit.bluetooth.model.DeviceException
import com.telnono.drivekit.bluetooth.model.DeviceInfo
import com.telnono.drivekit.bluetooth.model.UpdateState
import com.telnono.drivekit.di.DriveKitDependencies
import com.telnono.drivekit.di.ScopedKoinComponent
import com.telnono.drivekit.logger.Log
import com.telnono.drivekit.logger.LogTag.FOTA
import com.telnono.drivekit.logger.LogTarget.CONSOLE
import com.telnono.drivekit.logger.LogTarget.LOCAL
import com.telnono.octokit.common.delayedTask
import com.telnono.octokit.observers.ListenedBy
import com.telnono.octokit.observers.SubscriptionsBag
import java.util.TimerTask
import no.nordicsemi.android.dfu.DfuBaseService
import no.nordicsemi.android.dfu.DfuLogListener
import no.nordicsemi.android.dfu.DfuProgressListener
import no.nordicsemi.android.dfu.DfuProgressListenerAdapter
import no.nordicsemi.android.dfu.DfuServiceController
import no.nordicsemi.android.dfu.DfuServiceInitiator
import no.nordicsemi.android.dfu.DfuServiceListenerHelper
import org.koin.core.scope.Scope

/**
 * One instance serves one DeviceInfo, and every event it sends carries that device.
 */
class FirmwareUpdater internal constructor(private val device: DeviceInfo) : ListenedBy<NordicConnectionCallback>,
    ScopedKoinComponent {

    override val listeners: SubscriptionsBag<NordicConnectionCallback> = SubscriptionsBag()

    /**
     * Holds the last DFU phase seen, as a DfuBaseService PROGRESS_ constant. onTimeout reads it to
     * decide whether to abort, and onError resets it to null, so a timer that fires later only
     * cancels itself.
     */
    private var dfuStatus: Int? = null     // no dfu in progress

    /**
     * Set by the start methods so onTimeout can abort a stuck service; cleared on completion,
     * error and timeout.
     */
    private var controller: DfuServiceController? = null

    /**
     * Pending 240-second guard created by onEnablingDfuMode; cancelled and cleared by the first
     * progress event, completion, abort or timeout.
     */
    private var timeoutTask: TimerTask? = null

    /**
     * Counts finished first parts of a two-part zip, so progress of the second part is offset by
     * one whole part; reset only on completion.
     */
    private var retryCount = 0

    /**
     * Package read by startDfu; startUpdate overwrites it and onDfuCompleted clears it.
     */
    var zipUri: Uri? = null

    /**
     * True from either start call until completion, abort, error or the timeout abort.
     */
    var running = false

    /**
     * Looked up on every access, so the Context is resolved from the current DriveKit scope.
     */
    override val scope: Scope
        get() = DriveKitDependencies.getDriveKitScope()

    /**
     * Only forwards to the ScopedKoinComponent default.
     */
    @Deprecated("not used internaly anymore")
    override fun closeScope() {
        super.closeScope()
    }

    /**
     * Needs zipUri to be set beforehand. Compared with startUpdate, it allows 10 retries and sets
     * a 15000 ms prepare-data-object delay and a 10000 ms scan timeout.
     */
    internal fun startDfu() {
        running = true
        Log.i("Starting DFU process...", tag = FOTA)

        notifyListeners(UpdateState.StartingState, device)
        // Listeners have already received StartingState, so a missing device address or zip ends with
        // FinishedState and a MissingDataException instead of a silent return.
        val deviceAddress = device.macAddress ?: return notifyListeners(UpdateState.FinishedState(null, exception = ConfigurationException.MissingDataException()), device)
        val zipUri = zipUri ?: return notifyListeners(UpdateState.FinishedState(null, exception = ConfigurationException.MissingDataException()), device)

        val context: Context = scope.get()

        // Listeners are registered before the service starts so that its first broadcasts reach
        // them.
        DfuServiceListenerHelper.registerProgressListener(context, progressListener)
        DfuServiceListenerHelper.registerLogListener(context, logListener)

        val starter = DfuServiceInitiator(deviceAddress)
            .setNumberOfRetries(10)
            .setDisableNotification(true)
            .setForeground(false)
            .setPrepareDataObjectDelay(15000L)
            .setScanTimeout(10000L)
            .setZip(zipUri)

        // The controller is kept so onTimeout can abort the running service.
        controller = starter.start(context, DfuService::class.java)
    }

    /**
     * Takes the zip as an argument and stores it in zipUri, then starts with 2 retries and the
     * library's default delay and scan timeout.
     */
    fun startUpdate(zipLocalUri: Uri) {
        running = true
        zipUri = zipLocalUri

        Log.i("Starting DFU process...", tag = FOTA)
        notifyListeners(UpdateState.StartingState, device)
        // Only the device address is checked here, because zipUri has just been set from the
        // argument.
        val deviceAddress = device.macAddress ?: return notifyListeners(UpdateState.FinishedState(null, exception = ConfigurationException.MissingDataException()), device)

        val context: Context = scope.get()

        DfuServiceListenerHelper.registerProgressListener(context, progressListener)
        DfuServiceListenerHelper.registerLogListener(context, logListener)

        val starter = DfuServiceInitiator(deviceAddress)
            .setNumberOfRetries(2)
            .setDisableNotification(true)
            .setForeground(false)
            .setZip(zipLocalUri)

        controller = starter.start(context, DfuService::class.java)
    }

    /**
     * Forwards DFU service log lines to the console only, at the matching level. APPLICATION
     * counts as info, and any other unlisted level is logged as debug.
     */
    private val logListener: DfuLogListener = DfuLogListener { _, level, message ->
        when (level) {
            DfuBaseService.LOG_LEVEL_VERBOSE -> Log.v(message!!, tag = FOTA, target = CONSOLE)
            DfuBaseService.LOG_LEVEL_INFO, DfuBaseService.LOG_LEVEL_APPLICATION -> Log.i(message!!, tag = FOTA, target = CONSOLE)
            DfuBaseService.LOG_LEVEL_WARNING -> Log.w(message!!, tag = FOTA, target = CONSOLE)
            DfuBaseService.LOG_LEVEL_ERROR -> Log.e(message!!, tag = FOTA, target = CONSOLE)
            else -> Log.d(message!!, tag = FOTA, target = CONSOLE)
        }
    }

    private val progressListener: DfuProgressListener = object : DfuProgressListenerAdapter(){

        // Called 240 s after DFU mode enabling began. If no later phase has replaced
        // PROGRESS_ENABLING_DFU_MODE, it aborts the service and sends FinishedState with a
        // ValidationException; otherwise it only discards the timer.
        private fun onTimeout() {
            if (dfuStatus == DfuBaseService.PROGRESS_ENABLING_DFU_MODE) {
                controller?.abort()
                running = false
                controller = null
                timeoutTask?.cancel()
                timeoutTask = null
                notifyListeners(UpdateState.FinishedState(null, exception = DeviceException.ValidationException()), device)
            }
            else {
                timeoutTask?.cancel()
                timeoutTask = null
            }
        }

        override fun onDeviceConnecting(deviceAddress: String) {
            dfuStatus = DfuBaseService.PROGRESS_CONNECTING
            notifyListeners(UpdateState.ConnectingState, device)
        }

        override fun onDeviceConnected(deviceAddress: String) {
            Log.v("...", tag = FOTA, target = CONSOLE)
        }

        override fun onDfuProcessStarting(deviceAddress: String) {
            dfuStatus = DfuBaseService.PROGRESS_STARTING

            notifyListeners(UpdateState.StartingState, device)
        }

        override fun onDfuProcessStarted(deviceAddress: String) {
            Log.v("...", tag = FOTA, target = CONSOLE)
        }

        override fun onEnablingDfuMode(deviceAddress: String) {
            // abort the update if the device is still entering DFU mode when the timer fires
            if (timeoutTask == null) {
                // 240000 ms is 240 s. The null check stops repeated enabling callbacks from
                // restarting the countdown.
                timeoutTask = delayedTask(240000L) {
                    onTimeout()
                }
            }

            dfuStatus = DfuBaseService.PROGRESS_ENABLING_DFU_MODE
            notifyListeners(UpdateState.EnablingDfuState, device)
        }

        override fun onDeviceDisconnecting(deviceAddress: String?) {
            dfuStatus = DfuBaseService.PROGRESS_DISCONNECTING
            Log.v("...", tag = FOTA, target = CONSOLE)
        }

        override fun onDeviceDisconnected(deviceAddress: String) {
            Log.v("...", tag = FOTA, target = CONSOLE)
        }

        override fun onProgressChanged(deviceAddress: String, percent: Int, speed: Float, avgSpeed: Float, currentPart: Int, partsTotal: Int) {
            // A pending timer means this is the first progress after entering DFU mode, so the
            // upload has begun: the guard is dropped and UploadingState is sent once.
            if (timeoutTask != null) {
                timeoutTask?.cancel()
                timeoutTask = null
                notifyListeners(UpdateState.UploadingState, device)
            }

            // overall progress over all parts, as a fraction
            val progress = (((percent / 100.0) + retryCount) / partsTotal)

            Log.v("DFU progress: $progress", tag = FOTA, target = LOCAL)
            notifyListeners(UpdateState.ProgressState((progress * 100).toInt()), device)

            // first of two parts finished
            if (percent == 100 && currentPart == 1 && partsTotal == 2) {
                // Counted after the overall value above is sent, so part 1 at 100 still reports
                // (1.0 + 0) / 2, sent as 50.
                retryCount += 1
            }
            // Also sends the current part's own percent, so listeners get two ProgressState values
            // per callback.
            notifyListeners(UpdateState.ProgressState(percent), device)
        }

        override fun onFirmwareValidating(deviceAddress: String) {
            dfuStatus = DfuBaseService.PROGRESS_VALIDATING

            notifyListeners(UpdateState.ValidatingState, device)
        }

        // Clears every per-update field, including zipUri and retryCount, so the next update
        // starts fresh. It then reports FinishedState with no exception.
        override fun onDfuCompleted(deviceAddress: String) {
            dfuStatus = DfuBaseService.PROGRESS_COMPLETED
            controller = null
            zipUri = null

            timeoutTask?.cancel()
            timeoutTask = null

            retryCount = 0
            running = false
            Log.i("Firmware update completed for device $device", tag = FOTA)

            notifyListeners(UpdateState.FinishedState(null, null), device)
        }

        // Reported to listeners as FinishedState with a ProtocolException.
        override fun onDfuAborted(deviceAddress: String) {
            dfuStatus = DfuBaseService.PROGRESS_ABORTED
            timeoutTask?.cancel() //just in case
            timeoutTask = null
            running = false
            Log.w("Firmware update aborted for device $device", tag = FOTA)

            notifyListeners(UpdateState.FinishedState(null, exception = DeviceException.ProtocolException()), device)
        }

        // Wraps the library's error code and message into a TransferException. For example, code 1
        // with a null message gives "DFU error: 1: null".
        override fun onError(deviceAddress: String, error: Int, errorType: Int, message: String?) {
            dfuStatus = null
            running = false
            controller = null
            val exceptionMessage = "DFU error: $error: $message"
            Log.e(exceptionMessage, tag = FOTA)
            notifyListeners(UpdateState.FinishedState(null, exception = DeviceException.TransferException(exceptionMessage)), device)
        }
    }

    /**
     * Delivers the state to each subscribed listener through onConnectionChanged.
     */
    private fun notifyListeners(state: UpdateState, device: DeviceInfo) {
        listeners.forEachListener { it.onConnectionChanged(state, device) }
    }

}
