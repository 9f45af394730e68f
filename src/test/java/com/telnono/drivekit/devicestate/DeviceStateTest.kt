/*
 * Checks DeviceStateChecker against Robolectric shadows. Audio, power and keyguard states set on
 * the shadows are read back, and for each brand set through ShadowBuild the checker's primaryState
 * and packageState either open a settings screen, seen as the shadow application's next started
 * activity, or fail with a DeviceStateException. setUp gives the dependency container the
 * application context before each test.
 */
package com.telnono.drivekit.devicestate

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInfo
import android.media.AudioManager
import android.net.Uri
import android.os.PowerManager
import android.provider.Settings
import com.telnono.drivekit.devicestate.model.DeviceStateException
import com.telnono.drivekit.di.DriveKitDependencies
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild

@RunWith(RobolectricTestRunner::class)
class DeviceStateTest {
    private val app = RuntimeEnvironment.getApplication()
    private val powerManager = app.getSystemService(PowerManager::class.java)!!

    @Before
    fun setUp() = DriveKitDependencies.setAndroidContext(app)

    /**
     * Brand and manufacturer get the same name, so one string sets the maker for a test.
     */
    private fun brand(name: String) {
        ShadowBuild.setBrand(name)
        ShadowBuild.setManufacturer(name)
    }

    // Robolectric matches an explicit intent's categories against the activity's filters
    private fun install(packageName: String, vararg activities: String) {
        shadowOf(app.packageManager).installPackage(PackageInfo().also { it.packageName = packageName })
        activities.map { ComponentName(packageName, it) }.forEach {
            shadowOf(app.packageManager).addActivityIfNotPresent(it)
            // A filter with only the default category lets the checker's explicit intent resolve
            // to this activity.
            shadowOf(app.packageManager).addIntentFilterForActivity(it, IntentFilter().apply { addCategory(Intent.CATEGORY_DEFAULT) })
        }
    }

    @Test
    fun deviceStateIsRead() {
        // MODE_IN_COMMUNICATION is expected to count as a call.
        app.getSystemService(AudioManager::class.java)!!.mode = AudioManager.MODE_IN_COMMUNICATION
        shadowOf(powerManager).setIsInteractive(false)
        shadowOf(powerManager).setIsPowerSaveMode(true)
        shadowOf(app.getSystemService(Context.KEYGUARD_SERVICE) as android.app.KeyguardManager).setIsDeviceSecure(true)

        val checker = DeviceStateChecker()

        assertTrue(checker.isInCall())
        assertFalse(checker.isScreenOn())
        assertTrue(checker.isKeyguardSecure())
        assertTrue(checker.isPowerSaveModeEnabled)
        // No exemption was set on the power shadow, so the app is not ignoring battery
        // optimisations.
        assertFalse(checker.isIgnoringBatteryOptimizations)
    }

    @Test
    fun theMakersAutoStartScreenIsOpenedForTheBrand() {
        brand("Redmi")
        install("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity")
        val checker = DeviceStateChecker()

        // With the autostart activity installed, the primary state succeeds and opens that exact
        // component.
        assertTrue(checker.isStateAvailable)
        assertTrue(checker.primaryState.isSuccess)
        assertEquals(
            ComponentName("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity"),
            shadowOf(app).nextStartedActivity.component,
        )
    }

    @Test
    fun thePowerSavingScreenFallsBackToTheAppDetails() {
        // No package is installed for this brand, so the package state falls back to the app's
        // details screen with a package: URI.
        brand("OPPO")

        assertTrue(DeviceStateChecker().packageState.isSuccess)
        val started = shadowOf(app).nextStartedActivity
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, started.action)
        assertEquals(Uri.parse("package:${app.packageName}"), started.data)
    }

    @Test
    fun aMissingScreenFailsAndOpensNothing() {
        brand("samsung")
        val samsung = DeviceStateChecker()
        // For this brand the primary state has no data.
        assertTrue(samsung.primaryState.exceptionOrNull() is DeviceStateException.NoDataException)

        brand("Acme")
        // The app is already exempt here, and the checker is expected to fail its primary state
        // and have no package data.
        shadowOf(powerManager).setIgnoringBatteryOptimizations(app.packageName, true)
        val generic = DeviceStateChecker()
        assertTrue(generic.primaryState.exceptionOrNull() is DeviceStateException.FailureException)
        assertTrue(generic.packageState.exceptionOrNull() is DeviceStateException.NoDataException)
        // Neither failing state may start an activity.
        assertNull(shadowOf(app).nextStartedActivity)
    }

    @Test
    fun aGenericDeviceIsAskedToExemptTheApp() {
        brand("Acme")
        // A settings activity whose filter has the request action, the default category and the
        // package scheme lets the exemption request with a package: URI resolve.
        val settings = ComponentName("com.android.settings", "RequestIgnoreBatteryOptimizations")
        shadowOf(app.packageManager).addActivityIfNotPresent(settings)
        shadowOf(app.packageManager).addIntentFilterForActivity(
            settings,
            IntentFilter(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS).apply {
                addCategory("android.intent.category.DEFAULT")
                addDataScheme("package")
            },
        )

        assertTrue(DeviceStateChecker().packageState.isSuccess)
        val started = shadowOf(app).nextStartedActivity
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, started.action)
        assertEquals(Uri.parse("package:${app.packageName}"), started.data)
    }
}
