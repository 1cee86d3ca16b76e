package com.selnodex.ui.internal.ui.attributes

internal data class Rotation(
    val degrees: Float,
    val anchor: Point,
) {
    companion object {
        /**
         * Zero rotation about the normalized center, so applying it leaves content unchanged.
         */
        val default = Rotation(
            degrees = 0f,
            anchor = Point.normalizedCenter
        )
    }
}
