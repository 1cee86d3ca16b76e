/*
 * Groups a shadow's color string, blur radius and Offset, each of which may be null.
 */
package com.selnodex.ui.internal.ui.attributes

internal data class Shadow(
    val color: String?,
    val blurRadius: Float?,
    val offset: Offset?
)
