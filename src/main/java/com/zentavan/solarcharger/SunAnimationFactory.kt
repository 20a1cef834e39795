/*
 * Builds a view that plays the sun animation from a bundled raw resource and starts it at once.
 */
package com.zentavan.solarcharger

import android.content.Context
import com.airbnb.lottie.LottieAnimationView
import com.airbnb.lottie.LottieDrawable

/** 日照动画：Lottie 动画，循环播放。 */

internal object SunAnimationFactory : (Context) -> LottieAnimationView {
    override fun invoke(ctx: Context): LottieAnimationView {
        return LottieAnimationView(ctx).apply {
            setAnimation(R.raw.sunny_animation)
            repeatCount = LottieDrawable.INFINITE
            // RESTART replays each loop from the first frame rather than playing it backwards.
            repeatMode = LottieDrawable.RESTART
            playAnimation()
        }
    }
}
