/*
 * Contract for detectors that watch a configurable set of distraction types, report them to
 * DistractionListener subscribers, and start or stop on request.
 */
package com.telnono.drivekit.distractions.detectors

import com.telnono.drivekit.distractions.model.DistractionType
import com.telnono.octokit.observers.ListenedBy

interface DistractionMonitor : ListenedBy<DistractionListener> {

    val monitoredDistractions : List<DistractionType>
    fun setMonitoredDistractions(types: List<DistractionType>)
    fun startMonitoring()
    fun stopMonitoring()
}
