/*
 * Holds a rotation in degrees around an anchor Point, defaulting to zero degrees about
 * Point.normalizedCenter.
 */
package com.selnodex.ui.internal.ui.attributes

import androidx.compose.ui.graphics.TransformOrigin

internal data class Rotation(
    val degrees: Float,
    val anchor: Point,
) {
    companion object {
        val default = Rotation(
            degrees = 0f,
            anchor = Point.normalizedCenter
        )
    }
}

/**
 * The normalized center maps to the TransformOrigin.Center constant. Any other point is passed as
 * pivot fractions of the element size.
 */
internal fun Point.asTransformOrigin(): TransformOrigin =
    if (this == Point.normalizedCenter) TransformOrigin.Center else TransformOrigin(x, y)
