package com.telnono.drivekit.bluetooth.connection.tag

import com.telnono.drivekit.bluetooth.BleProcessor
import com.telnono.drivekit.bluetooth.connection.CrashDownloadSource
import com.telnono.drivekit.bluetooth.connection.CrashListener
import com.telnono.drivekit.bluetooth.connection.b810.interactors.CrashBufferInteractor
import com.telnono.drivekit.bluetooth.connection.b810.interactors.DeviceModelInteractor
import com.telnono.drivekit.bluetooth.connection.b810.interactors.FirmwareVersionInteractor
import com.telnono.drivekit.bluetooth.connection.b810.interactors.SpecificCrashIdInteractor
import com.telnono.drivekit.bluetooth.model.BleFrame
import com.telnono.drivekit.bluetooth.model.BluetoothErrors
import com.telnono.drivekit.bluetooth.model.CrashDownloadErrors
import com.telnono.drivekit.bluetooth.model.TransmissionMode
import com.telnono.drivekit.bluetooth.resumeWithFailure
import com.telnono.drivekit.bluetooth.resumeWithSuccess
import com.telnono.drivekit.eventdetector.model.CrashEvent
import com.telnono.drivekit.eventdetector.model.CrashType
import com.telnono.drivekit.logger.Log
import com.telnono.drivekit.logger.LogTag
import com.telnono.drivekit.logger.LogTarget
import com.telnono.octokit.common.Version
import com.telnono.octokit.common.delayedTask
import com.telnono.octokit.common.now
import com.telnono.octokit.extensions.DISTANT_PAST
import com.telnono.octokit.extensions.fromMilliGToG
import com.telnono.octokit.extensions.isOlderThan
import com.telnono.octokit.extensions.join
import com.telnono.octokit.extensions.toByteArray
import com.telnono.octokit.extensions.toHexString
import com.telnono.octokit.extensions.toType
import com.telnono.octokit.observers.SubscriptionsBag

import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.TimeUnit
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import kotlin.math.abs

internal open class CrashBufferDownloader(processor: BleProcessor) : CrashDownloadSource {

    companion object {
        /** Duration after which a crash buffer download is considered failed */
        private val DOWNLOAD_TIMEOUT_MILLIS = TimeUnit.SECONDS.toMillis(150)

        /** Period of the crash buffer watchdog */
        private val WATCHDOG_PERIOD_MILLIS = TimeUnit.SECONDS.toMillis(5)

        /** Duration after which the last activity is considered stale */
        private val STALE_ACTIVITY_MILLIS = TimeUnit.SECONDS.toMillis(10)

        /** Duration after which a crash chunk is considered stale (e.g., failed reception) */
        private val STALE_CHUNK_MILLIS = TimeUnit.SECONDS.toMillis(10)

        /** Maximum amount of chunks that can be lost while performing a crash buffer download */
        const val MAX_LOST_CHUNKS = 30

        /** Number of the first crash chunk */
        const val FIRST_CHUNK_NUMBER = 1

        /** Total amount of chunks to fill up the crash buffer */
        const val CHUNK_COUNT = 601

        /** Firmware versions that support alternative mode */
        private val SUPPORTED_FIRMWARE_VERSIONS = listOf(
            "3.7.93",
            "3.7.94"
        ).map(::Version)

        /** First firmware version that supports alternative crash buffer download mode */
        private val ALTERNATIVE_MODE_MIN_VERSION = Version("3.9.0")
    }

    override val listeners = SubscriptionsBag<CrashListener>()

    private var connected = false
    private var ready = false

    /** Type of crash download currently in progress */
    private var crashType = CrashType.NORMAL

    /** Synchronization lock for crash buffer operations */
    private val lock = ReentrantLock()

    /** Most recently handled version */
    protected var firmwareVersion: Version? = null

    /** Complete crash buffer data chunks */
    private var chunks = mutableListOf<ByteArray>()

    /** Crash interactor for incoming indications */
    private var notifyInteractor = CrashBufferInteractor(processor)

    /** Crash interactor for crash notify state */
    private var crashEventInteractor = DeviceModelInteractor(processor)

    /** Interactor for firmware version */
    private var versionInteractor = FirmwareVersionInteractor(processor)

    /** Interactor for crash chunk requests */
    private var requestInteractor = SpecificCrashIdInteractor(processor)

    /** Crash buffer completion callbacks */
    private var completionCallbacks = mutableListOf<() -> Unit>()

    private var timeoutTask: TimerTask? = null

    // Flags

    private var ackSent: Boolean = false
    private var singleChunkMode: Boolean = false

    private var awaitingCommands = false

    /** Current transmission mode for crash data */
    private var transmissionMode = TransmissionMode.STANDARD

    private var watchdogTimer: Timer? = null

    /** Creation timestamp of the last activity performed on this crash buffer */
    private var lastActivityMillis = Long.DISTANT_PAST

    /** Creation timestamp of the last chunk received */
    private var lastChunkMillis: Long? = null

    /**
     * Crash buffer downloader
     */
    init {
        registerInteractorCallbacks()
    }

    /*
     * CrashDownloadSource
     */

    override fun isReady(): Boolean {
        return ready
    }

    override fun addCompletionCallback(callback: () -> Unit) {
        lock.withLock {
            // Callbacks are kept only while a download is connected; otherwise the callback is
            // dropped and never called.
            if (isConnected()) {
                completionCallbacks.add(callback)
            }
        }
    }

    override fun isConnected(): Boolean {
        return connected
    }

    override fun isEmpty(): Boolean {
        return chunks.all(ByteArray::isEmpty)
    }

    override fun isComplete(): Boolean {
        // any() guards against an empty list, for which all() would be true.
        return chunks.any() && chunks.all(ByteArray::isNotEmpty)
    }

    /**
     * Start crash buffer downloading
     *
     * Note: non-blocking operation
     *
     * @param crashType type of crash currently triggered
     */
    private fun beginDownload(crashType: CrashType) {
        // Preliminary checks: ignore impossible crash downloads
        if (!hasMinimumFirmware()) {
            return
        }

        // A new download is refused within STALE_ACTIVITY_MILLIS of the last finish or not-ready
        // reset, which suppresses repeated crash events for the same crash.
        if (!isActivityStale()) {
            return
        }

        if (isConnected()) {
            return
        }

        /// Reset crash buffer internal state and start downloading
        resetDownloadState()
        this.crashType = crashType
        // connected is set only after resetDownloadState, which itself clears connected; the
        // reverse order would leave the download disconnected.
        connected = true

        // Notify listeners
        notifyListenersDetected(crashType)

        // Promptly send the currently set transmission mode
        sendTransmissionMode()

        // Awaiting commands automatically times-out after some time
        scheduleDownloadTimeout()

        // Handle any stale chunk
        startWatchdog()
    }

    /**
     * Complete partial chunk packet data (and return it)
     *
     * @param index position of the chunk within the packet (0 to 2)
     * @param data partial data containing a leading chunk identifier plus three 6-byte data slices
     * @return full crash buffer chunk data
     */
    private fun buildChunkPacket(index: Int, data: ByteArray): ByteArray {
        require(data.size == 20) { "Input data must be 20 bytes" }

        // The 14-byte result is a 2-byte id plus one 6-byte slice plus 6 zero bytes, so
        // alternative-mode chunks match the size storeChunk accepts.
        val chunk = ByteBuffer.allocate(14).order(ByteOrder.LITTLE_ENDIAN)

        // The chunk identifier is offset by the slice position within the packet
        val id = (data.copyOfRange(0, 2).toType<UShort>() + index.toUShort()).toUShort()

        // Slices start after the 2-byte id: index 0 reads bytes 2..7, index 1 reads 8..13, index 2
        // reads 14..19, which together cover the whole 20-byte packet.
        val start = (index * 6) + 2
        val end = start + 6
        chunk.put(id.toByteArray())
        chunk.put(data.copyOfRange(start, end))
        chunk.put(ByteArray(6)) // Pad end with zeros

        return chunk.array()
    }

    /**
     * Request retransmission of failed reception due to missing (or corrupted) indication
     *
     * @param chunk id of the chunk to retransmit
     */
    private fun requestMissingChunk(chunk: Int) {
        if (!isConnected()) {
            return
        }

        // missingChunkNumbers scans all 601 slots, so this log line costs a full pass on every
        // request.
        Log.d("Requesting missing crash chunk: #$chunk (${missingChunkNumbers.count()} remaining)",
            tag = LogTag.CRASH, target = LogTarget.CONSOLE)
        requestInteractor.write(chunk.toShort().toUShort()) {}
    }

    private fun notifyListenersStarted(type: CrashType) {
        listeners.forEachListener { it.onDownloadStarted(type) }
    }

    /**
     * Divide a raw incoming packet into several chunks
     *
     * @param packet raw incoming packet
     * @return list of zero or more chunk packets
     */
    private fun splitPacket(packet: ByteArray): List<ByteArray> {
        return when {
            packet.size == 14 -> {
                listOf(packet)
            }
            packet.size == 20 -> {
                mutableListOf<ByteArray>().apply {
                    add(buildChunkPacket(0, packet))
                    add(buildChunkPacket(1, packet))
                    add(buildChunkPacket(2, packet))
                }
            }
            else -> listOf()
        }
    }

    /**
     * Store a single crash buffer chunk
     *
     * @param chunk packet data to store
     * @return true if the specified buffer has been successfully stored
     */
    private fun storeChunk(chunk: ByteArray): Boolean {
        // Ignore invalid chunks
        if (chunk.size != 14) {
            return false
        }

        // Read crash buffer chunk identifier (1 to 601)
        val id = chunk.copyOfRange(0, 2).toType<UShort>().toInt()
        // Ids outside 1..601 are dropped here because they would index outside the chunks list,
        // which always holds CHUNK_COUNT entries after a reset.
        if (id !in FIRST_CHUNK_NUMBER..CHUNK_COUNT) {
            return false
        }

        // Store crash buffer chunk (if not already stored: first fill...)
        if (chunks[id - 1].any()) {
            return false
        }

        Log.v("#${id.toUShort()} - Processed chunk: ${chunk.toHexString()}",
            tag = LogTag.CRASH, target = LogTarget.CONSOLE)
        chunks[id - 1] = chunk
        // Only accepted chunks refresh this timestamp, so duplicates and invalid chunks do not
        // keep the watchdog from detecting a stalled download.
        lastChunkMillis = now()
        return true
    }

    /**
     * Process incoming crash buffer data
     *
     * Incoming raw packets vary based on the crash buffer download mode
     * We split non-standard 20-bytes packets into 14 byte chunks, which is the desired packet size
     */
    private fun processIncomingData(data: ByteArray) {
        if (!isConnected()) {
            return
        }

        when (transmissionMode) {
            TransmissionMode.STANDARD -> {
                // In standard mode each packet must already be a single 14-byte chunk; packets of
                // any other size are rejected by storeChunk.
                storeChunk(data)
            }
            TransmissionMode.ALTERNATIVE -> {
                splitPacket(data).forEach { chunk ->
                    storeChunk(chunk)
                }
            }
            else -> Unit
        }

        // Automatically continue crash buffer download if in single chunk mode, since we are in
        // continuation of a previous download and were awaiting for a missing chunk
        if (singleChunkMode) {
            continueProcessing()
        }
    }

    /**
     * Read the firmware version, then set the transmission mode and start (or stop) the crash buffer data notify
     *
     * @param completion optional callback invoked with the outcome
     */
    override fun readFirmwareVersion(completion: ((Result<Unit>) -> Unit)?) {
        // Reading the version resets any download in progress, including connected, so a running
        // download is dropped silently without notifying listeners.
        resetDownloadState()

        versionInteractor.readVersion(type = BleFrame.Type.VERSION) { result ->
            result.exceptionOrNull()?.let { error ->
                if (completion != null) {
                    error.resumeWithFailure(completion)
                }
            }

            result.onSuccess { version ->
                firmwareVersion = version

                // A null version also passes hasMinimumFirmware, but here the version was just set
                // from a successful read.
                if (hasMinimumFirmware()) {
                    // Determine the crash buffer transmission mode of the currently connected device
                    transmissionMode = if (isAlternativeModeSupported()) {
                        TransmissionMode.ALTERNATIVE
                    } else {
                        TransmissionMode.STANDARD
                    }

                    Log.i("Crash buffer transmission mode is: $transmissionMode", tag = LogTag.CRASH)

                    // Allow crash download only then
                    ready = true

                    // Start the crash buffer data notify
                    startBufferNotify()

                    // Return success
                    if (completion != null) {
                        Unit.resumeWithSuccess(completion)
                    }
                } else {
                    Log.w("Not starting crash buffer data notify: unsupported firmware ($version)", tag = LogTag.CRASH)

                    ready = false

                    // Stop the crash buffer data notify
                    stopBufferNotify()

                    // Return error
                    val exception = BluetoothErrors.NotSupportedError("unsupported firmware ($version)")
                    completion?.invoke(Result.failure(exception))
                }
            }
        }
    }

    /**
     * Determine whether the current firmware supports crash buffer download
     *
     * @return true if no version is known yet or the version is at least the supported one
     */
    open fun hasMinimumFirmware(): Boolean {
        // With no known version the check passes, so a download is not blocked before the version
        // has been read.
        val version = firmwareVersion ?: return true
        return version >= B810TagConnection.getSupportedVersion()
    }

    private fun notifyListenersDetected(type: CrashType) {
        listeners.forEachListener { it.onCrashDetected(type) }
    }

    private fun completeDownload(crash: CrashEvent) {
        listeners.forEachListener { it.onCrashDownloaded(crash) }

        // The callbacks are copied and cleared under the lock, then run outside it, so a callback
        // can add a new one without deadlocking or being run twice.
        val callbacks = lock.withLock {
            completionCallbacks.toMutableList().also {
                completionCallbacks.clear()
            }
        }

        callbacks.forEach { it() }
    }

    private fun notifyListenersFailed(type: CrashType, error: Throwable) {
        listeners.forEachListener { it.onDownloadFailed(type, error) }
    }

    /**
     * Attempt to continue the current download, eventually requesting chunks that failed reception
     *
     * Sent chunks are ACKed if required by the specific crash buffer download mode
     */
    private fun continueProcessing() {
        // Case 1: unable to proceed, abort the download
        if (isEmpty()) {
            Log.w("Failed to continue processing crash download: buffer is empty", tag = LogTag.CRASH)
            sendAbortCommand()
            return
        }

        // Case 2: in case of lost (or corrupted) chunks, request them missing and return
        val firstMissingChunk = findFirstMissingChunk()
        // findFirstMissingChunk returns -1 when nothing is missing, and chunk ids start at 1, so
        // any positive value is a real missing chunk.
        if (firstMissingChunk > 0) {
            val missingChunks = missingChunkNumbers.count()

            // More than MAX_LOST_CHUNKS empty slots aborts the whole download; with 30 or fewer,
            // chunks are requested back one at a time.
            if (missingChunks > MAX_LOST_CHUNKS) {
                Log.w("Failed to continue processing crash download: too many chunks lost $missingChunks > $MAX_LOST_CHUNKS",
                    tag = LogTag.CRASH)
                sendAbortCommand()
            } else {
                // Single chunk mode makes every later incoming packet call continueProcessing
                // again, so the next missing chunk is requested as soon as the previous one
                // arrives.
                singleChunkMode = true
                requestMissingChunk(firstMissingChunk)
            }

            return
        }

        // Case 3: no missing chunks and the last chunk is recent: send the completion ACK
        if (!isChunkStale()) {
            sendBufferAck()
            return
        }

        // Case 4: for a stale chunk we halt the download but attempt to deliver the current buffer
        if (singleChunkMode) {
            Log.w("Crash download halted while in single chunk buffer mode" +
                    " (${chunks.count()} chunks downloaded)", tag = LogTag.CRASH)
        }
        else if (awaitingCommands && !ackSent) {
            Log.w("Crash download halted while awaiting commands" +
                    " (${chunks.count()} chunks downloaded)", tag = LogTag.CRASH)
            sendBufferAck()
            return
        }
        else {
            Log.w("Crash download halted while awaiting ACK response" +
                    " (${chunks.count()} chunks downloaded)", tag = LogTag.CRASH)
        }

        // Deliver whatever has been downloaded so far
        finishDownload()
    }

    /**
     * Determine whether the connected firmware supports alternative crash buffer download mode
     *
     * @return true if active connection supports alternative crash buffer download mode
     */
    protected open fun isAlternativeModeSupported(): Boolean {
        val version = firmwareVersion ?: return false
        // Alternative mode is used on the two listed firmware versions or on any version from
        // 3.9.0 up; an unknown version uses standard mode.
        return version in SUPPORTED_FIRMWARE_VERSIONS || version >= ALTERNATIVE_MODE_MIN_VERSION
    }

    /**
     * Determine whether the last crash chunk is too long ago
     *
     * @return true if the reception of the last chunk timed out
     */
    private fun isChunkStale(): Boolean {
        if (!isConnected()) {
            return false
        }

        return lastChunkMillis?.isOlderThan(STALE_CHUNK_MILLIS) ?: false
    }

    /**
     * Determine whether the last activity performed on this download object is too long ago
     *
     * @return true if the activity timed out
     */
    private fun isActivityStale(): Boolean {
        // abs makes a lastActivityMillis in the future count as elapsed time too; DISTANT_PAST
        // after a reset always counts as stale.
        return abs(lastActivityMillis - now()) > STALE_ACTIVITY_MILLIS
    }

    /**
     * Checks whether single chunk mode is active
     *
     * That happens whenever we have some missing chunks to acquire and we recover them one-by-one
     *
     * @see requestMissingChunk
     */
    fun isSingleChunkMode(): Boolean {
        return singleChunkMode
    }

    /**
     * Read the firmware version again once the crash buffer notify has been turned off
     */
    private fun unsubscribeAll() {
        // The notify-off event re-reads the version, which resets the download state and turns
        // notify back on or off depending on the firmware.
        readFirmwareVersion()
    }

    /**
     * Cancel the crash download timeout task
     */
    private fun cancelTimeout() {
        timeoutTask?.cancel()
        timeoutTask = null
    }

    /**
     * Reset the current crash download state
     */
    private fun resetDownloadState() {
        awaitingCommands = false
        connected = false
        crashType = CrashType.NORMAL
        lastActivityMillis = Long.DISTANT_PAST
        lastChunkMillis = null
        singleChunkMode = false
        ackSent = false

        chunks = mutableListOf<ByteArray>().apply {
            // Every slot starts as an empty array, which marks a missing chunk; isEmpty,
            // isComplete and the missing-chunk search all depend on this.
            repeat((0 until CHUNK_COUNT).count()) {
                add(byteArrayOf())
            }
        }
    }

    /**
     * Send the memory buffer ACK
     */
    private fun sendBufferAck() {
        if (!isConnected()) {
            return
        }

        Log.d("Sending crash buffer completion ACK...", tag = LogTag.CRASH, target = LogTarget.CONSOLE)
        ackSent = true
        // Chunk requests, ACK, abort and the transmission mode all share one characteristic: -1 is
        // the ACK, -2 is abort, -3 selects alternative mode and 0 selects standard mode, and
        // positive values are chunk ids.
        requestInteractor.write((-1).toShort().toUShort()) {}
    }

    /**
     * Send a command to abort a crash buffer download
     */
    private fun sendAbortCommand() {
        if (!isConnected()) {
            return
        }

        // The abort command is written before the state is reset, because reset clears connected
        // and the guard above would stop later commands.
        requestInteractor.write((-2).toShort().toUShort()) {}

        cancelTimeout()
        cancelWatchdog()
        resetDownloadState()
    }

    /**
     * Register all notifications interactor callbacks
     */
    private fun registerInteractorCallbacks() {
        crashEventInteractor.onResult { result ->
            result.getOrNull()?.let { model ->
                // Do not forward events up until the crash buffer download is ready, see isReady
                if (!isReady()) {
                    return@onResult
                }

                when (model) {
                    DeviceModel.LIS3DH_CRASH_DETECT -> beginDownload(CrashType.NORMAL)
                    DeviceModel.LIS3DH_MINI_CRASH_DETECT -> beginDownload(CrashType.MINI)
                    DeviceModel.CRASH_BUFFER_NOTIFY_OFF -> unsubscribeAll()
                    DeviceModel.MEMORY_DOWNLOAD_STARTED -> startDownloadInternal()
                    DeviceModel.MEMORY_DOWNLOAD_TERMINATED -> finishDownload()
                    DeviceModel.MEMORY_DOWNLOAD_WAIT_CMD -> awaitCommands()
                    DeviceModel.MEMORY_DOWNLOAD_TIMEOUT -> timeoutDownload()
                    DeviceModel.MEMORY_DOWNLOAD_ABORT -> abortDownloadInternal()
                    DeviceModel.CRASH_BUFFER_DOWNLOAD_SAVING_IN_PROGRESS -> resetOnBufferNotReady()
                    else -> Unit
                }
            }
        }

        notifyInteractor.onResult { result ->
            result.getOrNull()?.let { data ->
                // Do not forward events up until the crash buffer download is ready, see isReady
                if (!isReady()) {
                    return@let
                }

                processIncomingData(data)
            }
        }
    }

    /**
     * Reset internal crash buffer state on failure, when it is still not ready for a new download
     */
    private fun resetOnBufferNotReady() {
        if (!isConnected()) {
            return
        }

        Log.d("Crash buffer is not yet ready for download: reset...", tag = LogTag.CRASH)

        cancelTimeout()
        cancelWatchdog()

        resetDownloadState()

        // Hold back a new crash download until the activity becomes stale again
        lastActivityMillis = now()
    }

    /**
     * Abort a crash download: notify listeners and reset internal state
     */
    private fun abortDownloadInternal() {
        if (!isConnected()) {
            return
        }

        Log.w("Crash download aborted", tag = LogTag.CRASH)
        notifyListenersFailed(crashType, CrashDownloadErrors.DownloadAbortedException())

        cancelTimeout()
        cancelWatchdog()
        resetDownloadState()
    }

    /**
     * Start a crash download
     */
    private fun startDownloadInternal() {
        if (!isConnected()) {
            return
        }

        Log.i("Starting crash download (type=$crashType, mode=$transmissionMode)", tag = LogTag.CRASH)
        notifyListenersStarted(crashType)

        scheduleDownloadTimeout()
        startWatchdog()
    }

    /**
     * Complete the current download
     */
    private fun finishDownload() {
        if (!isConnected()) {
            return
        }

        cancelTimeout()
        cancelWatchdog()

        // Marks the finish time so the same crash event arriving right afterwards does not start a
        // new download.
        lastActivityMillis = now()
        lastChunkMillis = null
        connected = false
        ackSent = false
        singleChunkMode = false
        awaitingCommands = false

        // Determine crash type, timestamp and full buffer
        val type = crashType
        val date = getLastChunkTimestamp()
        // Only the first CHUNK_COUNT - 1 chunks (0 to 599) are joined into the buffer; the last
        // chunk is read separately as the timestamp source.
        val buffer = chunks.join(0 until CHUNK_COUNT - 1)
        val crash = CrashEvent(type = type, buffer = buffer, timestamp = date)

        // Log
        val summary = "Crash download completed (type=${crash.type}, impact=${String.format("%.2f G", crash.impact.fromMilliGToG())}, date=${crash.timestamp})"
        Log.i(summary, "$summary: ${crash.buffer.toHexString()}", tag = LogTag.CRASH)

        completeDownload(crash)
    }

    /**
     * Extract the timestamp from the last chunk
     *
     * @return timestamp in milliseconds, or 0 if the last chunk is missing
     */
    private fun getLastChunkTimestamp(): Long {
        // The last chunk (id 601) carries the crash time in seconds at bytes 2..5; an empty last
        // chunk yields 0 rather than failing.
        return chunks.lastOrNull()?.takeIf(ByteArray::any)?.let {
            // Chunk format here is: id[2] + timestamp[4] (seconds) + ...
            val timestamp = it.copyOfRange(2, 6).toType<UInt>()
            TimeUnit.SECONDS.toMillis(timestamp.toLong())
        } ?: 0
    }

    /**
     * The device reported a timeout while awaiting commands
     */
    private fun timeoutDownload() {
        if (!isConnected()) {
            return
        }

        Log.w("Crash download timed out while awaiting commands", tag = LogTag.CRASH)
        notifyListenersFailed(crashType, CrashDownloadErrors.AwaitingCommandsTimeoutException())

        cancelTimeout()
        cancelWatchdog()

        resetDownloadState()
    }

    /**
     * Mark the crash buffer as ready to start receiving data
     */
    private fun awaitCommands() {
        if (!isConnected()) {
            return
        }

        awaitingCommands = true
        lastActivityMillis = now()

        // Continue processing the crash download, requesting missing chunks if any
        continueProcessing()
    }

    private fun startWatchdog() {
        // A previous timer is cancelled first because startWatchdog runs both on detection and on
        // download start.
        watchdogTimer?.cancel()
        val period = WATCHDOG_PERIOD_MILLIS
        watchdogTimer = Timer().apply {
            scheduleAtFixedRate(object: TimerTask() {
                override fun run() {
                    // The watchdog acts only after a chunk has been received and no new one
                    // arrives within STALE_CHUNK_MILLIS, checked every WATCHDOG_PERIOD_MILLIS.
                    if (isChunkStale()) {
                        Log.w("Crash download halted: trying to continue crash processing...", tag = LogTag.CRASH)
                        continueProcessing()
                    }
                }
            }, period, period)
        }
    }

    private fun cancelWatchdog() {
        watchdogTimer?.cancel()
        watchdogTimer = null
    }

    /**
     * Schedule a crash download timeout after the crash download has started
     */
    private fun scheduleDownloadTimeout() {
        timeoutTask?.cancel()
        // After 150 seconds the download fails and is reset whatever its progress, unless one of
        // the completion or abort paths cancels this task first.
        timeoutTask = delayedTask(DOWNLOAD_TIMEOUT_MILLIS) {
            Log.w("Crash download timed out: $${TimeUnit.MILLISECONDS.toSeconds(DOWNLOAD_TIMEOUT_MILLIS)} seconds elapsed",
                tag = LogTag.CRASH)
            notifyListenersFailed(crashType, CrashDownloadErrors.DownloadTimeoutException())
            timeoutTask?.cancel()
            timeoutTask = null
            resetDownloadState()
        }
    }

    /**
     * Notify the characteristic to start notifying data
     */
    private fun startBufferNotify() {
        Log.d("Starting crash buffer data notify", tag = LogTag.CRASH)
        notifyInteractor.setNotifying(true) { result ->
            result.exceptionOrNull()?.let {
                Log.e("Failed to start crash buffer data notify", throwable = it, tag = LogTag.CRASH)
            }
        }
    }

    /**
     * Notify the characteristic to stop notifying data
     */
    private fun stopBufferNotify() {
        Log.d("Stopping crash buffer data notify", tag = LogTag.CRASH)
        notifyInteractor.setNotifying(false) { result ->
            result.exceptionOrNull()?.let {
                Log.e("Failed to stop crash buffer data notify", throwable = it, tag = LogTag.CRASH)
            }
        }
    }

    /**
     * Send the currently set transmission mode to the device
     */
    private fun sendTransmissionMode() {
        if (!isConnected()) {
            return
        }

        val mode = when (transmissionMode) {
            TransmissionMode.STANDARD -> 0
            else -> -3
        }

        requestInteractor.write(mode.toShort().toUShort()) {}
    }

    /**
     * Find the first missing chunk, by checking which is the first progressively empty chunk
     *
     * @return the chunk number with a missing (or corrupted) indication, or -1 if none
     */
    private fun findFirstMissingChunk(): Int {
        val index = chunks.indexOfFirst(ByteArray::isEmpty)
        return if (index >= 0) index + 1 else -1 // Note: 0-based array, 1-based chunk IDs
    }

    /**
     * Find the list of missing (or corrupted) numbers within the downloaded chunks
     *
     * @return list of missing chunk numbers
     */
    private val missingChunkNumbers: List<Int>
        get() {
            return chunks.foldIndexed(mutableListOf<Int>()) { index, list, chunk ->
                // Chunks with no data represent missing packets
                if (chunk.isEmpty()) {
                    list.add(index + 1) // Note: 0-based array, 1-based chunk IDs
                }

                list
            }
        }
}
