/*
 * Functional interfaces supplying a progress animation tick and a provider that returns the
 * configurer.
 */
package com.evtatec.calculator

fun interface IMediaPlayerConfigurer {
    fun getProgressAnimationTick(): Long

    fun interface Provider {
        fun getMediaPlayerConfigurer(): IMediaPlayerConfigurer
    }
}
