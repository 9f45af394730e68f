/*
 * Callback for motion activity updates; by default an update is ignored.
 */
package com.telnono.drivekit.motion.activity

import com.telnono.drivekit.motion.activity.model.MotionActivity

interface ActivityListener {

    fun onActivityChanged(activity: MotionActivity) {}
}
