/*
 * Sets the build tags through Robolectric's ShadowBuild. It checks that release-keys do not count
 * as rooted and that test-keys do, with TEST_KEYS named as the only check found.
 */
package com.telnono.drivekit.utils

import com.telnono.drivekit.utils.root.RootCheck
import com.telnono.drivekit.utils.root.RootDetector
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowBuild

@RunWith(RobolectricTestRunner::class)
class RootDetectorTest {

    @Test
    fun aTestKeysBuildCountsAsRootedAReleaseBuildDoesNot() {
        ShadowBuild.setTags("release-keys")
        assertFalse(RootDetector.check().isRooted)

        ShadowBuild.setTags("dev-keys,test-keys")
        val detection = RootDetector.check()
        assertEquals(listOf(RootCheck.TEST_KEYS.name), detection.permissions().map { it.check })
    }
}
