/*
 * Fades the hero in by animating its alpha to 1 over 650 ms, suspending until the animation ends
 * or is cancelled.
 */
package top.ixredor.feixue.trainer.ui.screens

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween

internal suspend fun animateHeroAlpha(heroAlpha: Animatable<Float, AnimationVector1D>) {
    heroAlpha.animateTo(1f, tween(durationMillis = 650))
}
