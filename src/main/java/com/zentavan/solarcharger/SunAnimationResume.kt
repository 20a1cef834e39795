/*
 * Starts the sun animation only when the view is not already animating, so a running animation is
 * left untouched.
 */
package com.zentavan.solarcharger

import com.airbnb.lottie.LottieAnimationView

internal object SunAnimationResume : (LottieAnimationView) -> Unit {
    override fun invoke(view: LottieAnimationView) {
        if (!view.isAnimating) {
            view.playAnimation()
        }
    }
}
