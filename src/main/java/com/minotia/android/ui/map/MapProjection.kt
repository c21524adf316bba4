package com.minotia.android.ui.map

import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min

/**
 * Projects WGS84 latitude/longitude onto screen pixel coordinates for the map view: the bounding box of
 * every point is fit within the canvas (with padding), correcting longitude for the latitude band so that
 * equal angular spans look alike in both axes (a simple equirectangular projection). Not a web-Mercator
 * tile map.
 *
 * The canvas width/height are passed in by [Companion.fitting] callers rather than read from a Compose
 * `DrawScope`.
 */
class MapProjection private constructor(
    private val centreLat: Double,
    private val centreLon: Double,
    /** Latitude span, in degrees. */
    private val spanLat: Double,
    /** Longitude span, in degrees, already corrected for latitude band (see the class doc). */
    private val spanLon: Double,
    private val widthPx: Float,
    private val heightPx: Float,
    private val paddingPx: Float,
) {
    /**
     * Maps a single (latitude, longitude) to pixel coordinates on this projection's canvas, truncating
     * nothing — a point outside the fitted bounding box projects outside the drawable area accordingly.
     */
    fun project(latitude: Double, longitude: Double): Pair<Float, Float> {
        // Floored at 1 so padding wider than the canvas still gives a positive, non-zero scale.
        val drawableWidth = max(1f, widthPx - 2 * paddingPx)
        val drawableHeight = max(1f, heightPx - 2 * paddingPx)
        // One scale for both axes; the spare length on the longer axis is split evenly either side.
        val drawableSize = min(drawableWidth, drawableHeight)
        val normalisedX = (longitude - centreLon) / spanLon + 0.5
        // Screen y grows downward, so latitude is subtracted to put north at the top.
        val normalisedY = 0.5 - (latitude - centreLat) / spanLat
        return Pair(
            paddingPx + (drawableWidth - drawableSize) / 2 + (normalisedX * drawableSize).toFloat(),
            paddingPx + (drawableHeight - drawableSize) / 2 + (normalisedY * drawableSize).toFloat(),
        )
    }

    /**
     * Converts a real-world distance (metres) into on-screen pixels using this projection's current scale, for
     * drawing a range ring. It anchors at [spanLat] — the latitude span (in degrees) that this projection
     * maps onto the shorter drawable side — which both axes share, so the ring is round.
     */
    fun metresToPixels(metres: Double): Float {
        val drawableHeight = max(1f, heightPx - 2 * paddingPx)
        val drawableSize = min(max(1f, widthPx - 2 * paddingPx), drawableHeight)
        // For example, 1000 m with spanLat 0.01 and a drawable size of 500 px gives 1000 /
        // 111320 / 0.01 * 500 ≈ 449 px.
        return (metres / METRES_PER_DEGREE_LATITUDE / spanLat * drawableSize).toFloat()
    }

    companion object {
        const val METRES_PER_DEGREE_LATITUDE = 111_320.0

        /**
         * Builds a [MapProjection] that fits every point in [points] (latitude/longitude pairs) within a
         * [widthPx] x [heightPx] canvas minus [paddingPx] on every side, using a single span for both
         * directions (the larger of the two, after longitude correction). Returns null for an empty
         * [points].
         */
        fun fitting(
            points: List<Pair<Double, Double>>,
            widthPx: Float,
            heightPx: Float,
            paddingPx: Float = 0f,
        ): MapProjection? {
            if (points.isEmpty()) return null
            // Seeded from the first point so the min/max start at real values, not sentinels.
            var minLat = points[0].first
            var maxLat = points[0].first
            var minLon = points[0].second
            var maxLon = points[0].second
            for ((lat, lon) in points) {
                minLat = min(minLat, lat)
                maxLat = max(maxLat, lat)
                minLon = min(minLon, lon)
                maxLon = max(maxLon, lon)
            }
            val centreLat = (minLat + maxLat) / 2.0
            val centreLon = (minLon + maxLon) / 2.0
            // Near the poles the cosine approaches 0. The 0.01 floor keeps spanLon finite. At
            // centreLat 60 the factor is 0.5, so 2° of longitude weighs as 1° of latitude.
            val longitudeCompression = max(0.01, cos(Math.toRadians(centreLat)))
            // One span covers both axes, so the wider extent decides the scale and neither axis is
            // stretched. The minimum keeps coincident points from dividing by zero in project.
            val spanLat = max(max(abs(maxLat - minLat), abs(maxLon - minLon) * longitudeCompression), MINIMUM_SPAN_DEGREES)
            val spanLon = spanLat / longitudeCompression
            return MapProjection(centreLat, centreLon, spanLat, spanLon, widthPx, heightPx, paddingPx)
        }

        /**
         * Smallest span, in degrees, fit regardless of how close together the points are — guards the
         * divide-by-zero a single-point or all-coincident set of points would otherwise produce. About
         * 100m in latitude.
         */
        const val MINIMUM_SPAN_DEGREES = 0.001
    }
}
