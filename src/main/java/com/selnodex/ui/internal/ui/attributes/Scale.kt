/*
 * Pairs a scale Point with an anchor Point; the default combines Point.one with
 * Point.normalizedCenter.
 */
package com.selnodex.ui.internal.ui.attributes

internal data class Scale(private val point: Point, val anchor: Point) {
    /**
     * The point stays private; only its x and y are exposed, read-only.
     */
    val x get() = point.x
    val y get() = point.y

    companion object {
        val default = Scale(
            point = Point.one,
            anchor = Point.normalizedCenter
        )
    }

}
