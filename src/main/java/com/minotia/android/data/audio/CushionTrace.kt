/*
 * Counts arrivals and tracks running maxima for each observe() call: jitter and post-arrival depth
 * peaks, arrivals left above floorFrames, and depth rises with their largest step.
 */
package com.minotia.android.data.audio

/** Adaptive-cushion history for the playout module's field-trace line. */
class CushionTrace(private val floorFrames: Int = 3) {
    var arrivals: Long = 0
        private set
    var arrivalsAboveFloor: Long = 0
        private set
    var growthEvents: Int = 0
        private set
    var largestGrowthFrames: Int = 0
        private set
    var peakDepthFrames: Int = 0
        private set
    var peakJitterMillis: Double = 0.0
        private set

    fun observe(jitterMillis: Double, depthBefore: Int, depthAfter: Int) {
        arrivals++
        if (jitterMillis > peakJitterMillis) peakJitterMillis = jitterMillis
        if (depthAfter > peakDepthFrames) peakDepthFrames = depthAfter
        if (depthAfter > floorFrames) arrivalsAboveFloor++
        if (depthAfter > depthBefore) {
            // Only strict rises count: going from 4 to 7 frames adds one event and a growth of 3,
            // while equal or shrinking depth adds nothing.
            growthEvents++
            val growth = depthAfter - depthBefore
            if (growth > largestGrowthFrames) largestGrowthFrames = growth
        }
    }
}
