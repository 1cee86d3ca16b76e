/*
 * Describes how a value of type T is supplied: a fixed value, ordered single-value animations with
 * a default, or none with a zero value.
 */
package com.selnodex.ui.internal.ui.element

import com.selnodex.ui.internal.ui.attributes.Animation

internal sealed class AnimationBehavior<T> {
    data class Static<T>(val value: T): AnimationBehavior<T>()
    data class Animated<T>(
        val singleValueAnimsOrdered: List<Animation<T>>,
        val defaultValue: T,
    ): AnimationBehavior<T>()
    /**
     * None is a plain class, so two instances compare by identity, unlike the data classes above.
     */
    class None<T>(val zero: T): AnimationBehavior<T>()
}
