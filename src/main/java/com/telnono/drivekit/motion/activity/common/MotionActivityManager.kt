/*
 * Shared base for motion activity sources. Subclasses report updates through onActivityChanged,
 * which keeps the newest activity under a reentrant lock, starts the service when driving is
 * detected and notifies subscribed listeners with copies. The same lock guards the state and the
 * stored activity, so readers on other threads get consistent values. Permission handling for
 * activity recognition is done here. Dependencies such as Context and the configuration manager
 * are resolved from the DriveKit Koin scope.
 */
package com.telnono.drivekit.motion.activity.common

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.telnono.drivekit.common.DriveKitException
import com.telnono.drivekit.common.PermissionRequest
import com.telnono.drivekit.configuration.ConfigurationManager
import com.telnono.drivekit.configuration.ConfigurationProvider
import com.telnono.drivekit.configuration.model.RemoteConfiguration
import com.telnono.drivekit.di.DriveKitDependencies
import com.telnono.drivekit.di.ScopedKoinComponent
import com.telnono.drivekit.logger.Log
import com.telnono.drivekit.logger.LogTag
import com.telnono.drivekit.motion.activity.ActivityListener
import com.telnono.drivekit.motion.activity.MotionActivityProvider
import com.telnono.drivekit.motion.activity.MotionState
import com.telnono.drivekit.motion.activity.model.ActivityType
import com.telnono.drivekit.motion.activity.model.MotionActivity
import com.telnono.drivekit.service.DriveKitService
import com.telnono.octokit.observers.SubscriptionsBag
import java.util.concurrent.locks.Condition
import java.util.concurrent.locks.Lock
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import org.koin.core.component.get
import org.koin.core.component.inject
import org.koin.core.scope.Scope

abstract class MotionActivityManager :
    MotionActivityProvider,
    ConfigurationProvider,
    ScopedKoinComponent {

    /**
     * Reentrant, so a method that already holds the lock can call the locking getters again.
     */
    protected val lock: Lock = ReentrantLock()

    protected val condition: Condition = lock.newCondition()

    /**
     * Global configuration manager
     */
    override val configurationManager by inject<ConfigurationManager>()

    override val listeners: SubscriptionsBag<ActivityListener> = SubscriptionsBag()

    private var activity = MotionActivity.EMPTY

    /**
     * Reads and writes both go through the lock, and only subclasses can change the state.
     */
    override var state: MotionState = MotionState.IDLE
        get() = lock.withLock { field }
        protected set(value) = lock.withLock { field = value }

    override val currentActivity: MotionActivity
        get() = lock.withLock { activity }

    override fun requestPermission(activity: AppCompatActivity, completion: (rawResult: Result<Unit>) -> Unit) {
        // Before Android 10, activity recognition is not a runtime permission, so the request
        // succeeds at once.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            completion(Result.success(Unit))
            return
        }

        val requiredPermissions = listOf(android.Manifest.permission.ACTIVITY_RECOGNITION)
        val context = get<Context>()

        // A request is shown only if a required permission is missing; otherwise success is
        // reported at the end.
        if (requiredPermissions.any {
                ContextCompat.checkSelfPermission(context, it) != PackageManager.PERMISSION_GRANTED
            }
        ) {
            PermissionRequest(activity)
                .apply { permissions = requiredPermissions }
                .onGranted {
                    // On a grant, completion is called only when every requested permission was
                    // granted; a partial grant gives no callback here.
                    if (it.size == requiredPermissions.size) {
                        completion(Result.success(Unit))
                    }
                }
                .onDenied {
                    completion(
                        Result.failure(
                            DriveKitException.Generic(
                                "required activity recognition permission were not granted: $it denied"
                            )
                        )
                    )
                }
                .onForeverDenied {
                    completion(
                        Result.failure(
                            DriveKitException.Generic(
                                "required activity recognition permission were not granted: $it forever denied"
                            )
                        )
                    )
                }
                .start()
            return
        }

        completion(Result.success(Unit))
    }

    protected fun onActivityChanged(newActivity: MotionActivity) {
        lock.withLock {
            // An update dated earlier than the stored one is dropped, while an equal date replaces
            // it. currentActivity takes the same ReentrantLock again, which the thread holding it
            // is allowed to do.
            if (newActivity.date < currentActivity.date) return

            // Goes through the open setter, so an override in a subclass also sees each accepted
            // update.
            setActivity(newActivity)
        }

        // Checked after the lock is released, against whatever activity is stored at that moment.
        if (currentActivity.type == ActivityType.AUTOMOTIVE) {
            DriveKitService.startWithAction("ACTION.AUTOMOTIVE")
        }

        Log.d("Motion activity updated: $newActivity", tag = LogTag.MOTION)

        // Each listener receives a separate instance made by copy(), not the stored one.
        listeners.forEachListener { it.onActivityChanged(newActivity.copy()) }
    }

    protected open fun setActivity(value: MotionActivity) {
        lock.withLock {
            activity = value
        }
    }

    companion object {

        private const val TIMEOUT: Long = 30 * 1000
    }

    /**
     * Checks if the activity recognition permission has been granted to the application
     */
    override fun hasActivityPermission(): Boolean {
        return if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            true
        } else {
            ContextCompat.checkSelfPermission(
                get<Context>(),
                android.Manifest.permission.ACTIVITY_RECOGNITION
            ) == PackageManager.PERMISSION_GRANTED
        }
    }

    /**
     * Koin lookups by get and inject in this class resolve from the DriveKit scope.
     */
    override val scope: Scope
        get() = DriveKitDependencies.getDriveKitScope()

    /**
     * Global configuration
     */
    override val remoteConfiguration: RemoteConfiguration
        get() = configurationManager.getRemoteConfiguration().copy()
}
