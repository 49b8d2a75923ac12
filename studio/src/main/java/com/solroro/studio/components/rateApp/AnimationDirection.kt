/*
 * Direction of the rate-app dialog transition: forward, backward or hiding.
 */
package com.solroro.studio.components.rateApp

enum class AnimationDirection {
    Forward, Backward, Hide
}
