@file:JvmName("RotationKt")

package com.selnodex.ui.internal.ui.attributes

import androidx.compose.ui.graphics.TransformOrigin

/**
 * The normalized center maps to TransformOrigin.Center; any other point passes its x and y through
 * as given.
 */
internal fun Point.asTransformOrigin(): TransformOrigin =
    if (this == Point.normalizedCenter) TransformOrigin.Center else TransformOrigin(x, y)
