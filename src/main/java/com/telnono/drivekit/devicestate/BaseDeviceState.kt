package com.telnono.drivekit.devicestate

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.os.Build
import com.telnono.drivekit.devicestate.model.DeviceStateException.NoDataException
import com.telnono.drivekit.devicestate.model.SettingsIntentTarget
import com.telnono.drivekit.di.DriveKitDependencies
import com.telnono.drivekit.di.ScopedKoinComponent
import com.telnono.drivekit.logger.Log
import com.telnono.drivekit.logger.LogTag
import org.koin.core.scope.Scope

/**
 * Base class for device state integrations in DriveKit.
 *
 * It provides common utilities for querying package availability, resolving
 * activity intents, executing actions via [Result], building intents for
 * components and system actions, and reporting errors through [Log].
 */
abstract class BaseDeviceState : ScopedKoinComponent {

    /**
     * Available when the vendor package is installed, or otherwise when a settings action exists.
     * getState() is called again for the second check, so it should be cheap and return the same
     * target.
     */
    open fun isAvailable(): Boolean = isPackageInstalled(getState().mainPackage) ||
            getState().settingsAction != null

    /**
     * The error is logged under SYSTEM before it is returned, so callers only need to wrap it in a
     * failure.
     */
    protected fun logAndCreateError(message: String): Throwable =
        NoDataException(message).also { throwable ->
            Log.e(message, throwable = throwable, tag = LogTag.SYSTEM)
        }

    override val scope: Scope
        get() = DriveKitDependencies.getDriveKitScope()

    protected fun tryStartActivity(intent: Intent): Result<Unit> {
        val context: Context = scope.get()
        // Any throwable from startActivity, such as ActivityNotFoundException, becomes a
        // NoDataException wrapping it. Success yields Result.success(Unit).
        return runCatching { context.startActivity(intent) }
            .exceptionOrNull()
            ?.let { Result.failure(NoDataException(cause = it)) }
            ?: runCatching {}
    }

    protected fun createActionIntent(actionName: String): Intent = Intent().apply {
        action = actionName
        // The scoped Context need not be an Activity, and starting an activity from a non-Activity
        // Context without this flag throws.
        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    }

    protected fun createIntent(
        packageName: String,
        componentName: String,
        extras: Map<String, String> = emptyMap(),
    ): Intent = Intent().apply {
        component = ComponentName(packageName, componentName)
        addCategory(Intent.CATEGORY_DEFAULT)
        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // Every extra is passed as a String value.
        extras.forEach { (key, value) -> putExtra(key, value) }
    }

    protected fun getIntentActivities(
        context: Context,
        intent: Intent,
        queryFlags: Int = PackageManager.MATCH_DEFAULT_ONLY
    ): List<ResolveInfo> {
        // From API 33 the int-flag overload is deprecated in favour of ResolveInfoFlags. The
        // suppression covers the older branch.
        @Suppress("DEPRECATION")
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            val resolveInfoFlags = PackageManager.ResolveInfoFlags.of(queryFlags.toLong())
            context.packageManager.queryIntentActivities(intent, resolveInfoFlags)
        } else {
            context.packageManager.queryIntentActivities(intent, queryFlags)
        }
    }

    protected fun canResolve(intent: Intent): Boolean =
        getIntentActivities(scope.get(), intent).isNotEmpty()

    @JvmName("openIntent")
    protected fun openIntent(intent: Intent, force: Boolean = false): Result<Unit> {
        return if (force || canResolve(intent)) tryStartActivity(intent)
        else Result.failure(NoDataException())
    }

    @JvmName("openFirstResolvable")
    protected fun openFirstResolvable(intents: List<Intent>): Result<Unit> {
        // Intents are checked in list order, and only the first resolvable one is started. If that
        // start fails, later intents are not tried. An empty list yields a failure.
        return intents.firstOrNull(::canResolve)
            ?.let(::tryStartActivity) ?: Result.failure(NoDataException())
    }

    /**
     * Returns the [SettingsIntentTarget] for this integration: the target
     * package name and the action to open the related device settings.
     */
    protected abstract fun getState(): SettingsIntentTarget

    /**
     * Checks if a specific package is installed on the device.
     */
    protected fun isPackageInstalled(targetPackage: String): Boolean {
        val packageManager = scope.get<Context>().packageManager
        return try {
            // A package not visible to this app, as on Android 11+ without package-visibility
            // declarations, raises NameNotFoundException and counts as not installed.
            packageManager.getPackageInfo(targetPackage, PackageManager.GET_META_DATA)
            true
        } catch (_: PackageManager.NameNotFoundException) {
            false
        }
    }

    /**
     * For the Java adapters, which call these as statics with a mask of the arguments left at
     * their defaults and a trailing null. Like the @JvmName'd members, openIntent gives Java the
     * Result's raw value (see RawResult).
     */
    companion object {
        @JvmStatic
        fun createIntent(
            state: BaseDeviceState,
            packageName: String,
            componentName: String,
            extras: Map<String, String>?,
            defaults: Int,
            unused: Any?,
        ): Intent = state.createIntent(packageName, componentName, extras ?: emptyMap())

        @JvmStatic
        @JvmName("openIntent")
        fun openIntent(state: BaseDeviceState, intent: Intent, force: Boolean, defaults: Int, unused: Any?): Result<Unit> =
            state.openIntent(intent, force)
    }
}
