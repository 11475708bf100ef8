/*
 * Slides the hero back to offset 0 on a spring and suspends until it settles or is cancelled.
 */
package top.ixredor.feixue.trainer.ui.screens

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.spring

internal suspend fun animateHeroSlide(heroSlide: Animatable<Float, AnimationVector1D>) {
    heroSlide.animateTo(
        0f,
        spring(dampingRatio = Spring.DampingRatioLowBouncy, stiffness = Spring.StiffnessLow),
    )
}
