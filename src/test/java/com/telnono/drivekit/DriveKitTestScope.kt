package com.telnono.drivekit

import android.content.Context
import android.content.SharedPreferences
import com.telnono.drivekit.di.DriveKitDependencies
import com.telnono.drivekit.shared.DriveKit
import androidx.lifecycle.startProcessLifecycle
import com.telnono.drivekit.logger.Log
import com.telnono.drivekit.motion.activity.MotionActivityProvider
import com.telnono.drivekit.motion.activity.common.MotionActivityManager
import com.telnono.drivekit.motion.activity.implementation.ActivityRecognitionLegacyImpl
import com.telnono.drivekit.network.common.NtpClient
import com.telnono.drivekit.network.implementation.ngp.NgpClient
import com.telnono.drivekit.shared.configuration.DKConfiguration
import com.telnono.drivekit.storage.schema.DriveKitRoomDatabase
import com.telnono.octokit.common.now
import org.koin.core.qualifier.TypeQualifier
import org.koin.core.scope.Scope
import org.koin.dsl.ScopeDSL
import org.koin.dsl.bind
import org.koin.dsl.module
import org.robolectric.RuntimeEnvironment

/**
 * A fresh DriveKit scope over the test's application, holding [definitions] and plain preferences.
 */
object DriveKitTestScope {
    /**
     * Any open scope is closed first, so definitions from an earlier test cannot leak into this
     * one.
     */
    fun load(definitions: ScopeDSL.() -> Unit): Scope {
        DriveKitDependencies.closeScope()
        DriveKitDependencies.setAndroidContext(RuntimeEnvironment.getApplication())
        val module = module {
            scope(TypeQualifier(DriveKit::class)) {
                scoped<SharedPreferences>(DriveKitDependencies.PLAIN_QUALIFIER) {
                    get<Context>().getSharedPreferences("plain", Context.MODE_PRIVATE)
                }
                definitions()
            }
        }
        // allowOverride lets these definitions replace ones already loaded for the same types.
        DriveKitDependencies.getKoin().loadModules(listOf(module), allowOverride = true)
        return DriveKitDependencies.getDriveKitScope()
    }

    /**
     * DriveKit's start with the host's part played as Robolectric needs it: the process lifecycle
     * attached (androidx.startup does it on a device), plain preferences in place of the encrypted
     * ones (Robolectric has no AndroidKeyStore), the NGP backend answered by its offline mock and
     * the NTP check by this machine's clock; Play Services' activity recognition is taken as there
     * (Robolectric has no Play Services, so DriveKit would pick none).
     */
    fun initializeDriveKit(configuration: DKConfiguration): DriveKit =
        hosted { DriveKit.initialize(RuntimeEnvironment.getApplication(), configuration) }

    /** The host's part (above) around [setup], which initialises DriveKit. */
    fun <T> hosted(setup: () -> T): T {
        // Order matters. The secure preferences must be in place before setup, because
        // initialisation uses them. The NTP client and activity recognition are loaded after
        // setup, so they are what the scope holds once setup returns.
        startProcessLifecycle(RuntimeEnvironment.getApplication())
        DriveKitDependencies.loadModules(module {
            scope<DriveKit> {
                // This is a factory, so every lookup opens the "secure" file through plain
                // SharedPreferences.
                factory(DriveKitDependencies.SECURE_QUALIFIER) { get<Context>().getSharedPreferences("secure", Context.MODE_PRIVATE) }
            }
        })
        val result = setup()
        DriveKitDependencies.loadModules(module {
            scope<DriveKit> {
                // requestTime returns this machine's clock, so the NTP time always equals the
                // local time.
                scoped<NtpClient> { object : NtpClient() { override fun requestTime(host: String) = now() } }
                // Also bound as MotionActivityProvider, so both lookups get the same instance.
                scoped<MotionActivityManager> { ActivityRecognitionLegacyImpl() } bind MotionActivityProvider::class
            }
        })
        // getOrNull leaves the reset harmless if setup created no NGP client.
        DriveKitDependencies.scope().getOrNull<NgpClient>()?.setEnabled(true)
        return result
    }

    /**
     * Forgets the instance, its scope and the log store, so the next test starts anew.
     */
    fun resetDriveKit() {
        // The database is closed on another thread and joined before its scope is closed.
        kotlin.concurrent.thread { DriveKitDependencies.scope().get<DriveKitRoomDatabase>().close() }.join()
        DriveKitDependencies.closeScope()
        // The static instance is cleared by reflection, so the next initialise builds a new one.
        // If this field is renamed, getDeclaredField throws and every teardown fails.
        DriveKit::class.java.getDeclaredField("driveKit").apply { isAccessible = true }.set(null, null)
        for (field in listOf("store", "sdkInstanceId")) {
            // Log's store and instance id are cleared the same way and are just as tied to these
            // field names.
            Log::class.java.getDeclaredField(field).apply { isAccessible = true }.set(Log, null)
        }
    }
}
