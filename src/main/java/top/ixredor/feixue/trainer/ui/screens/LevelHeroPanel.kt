/*
 * Wraps the LevelHero composable so a screen can hold the user state, two preformatted rank
 * strings and three navigation callbacks in one object, then draw them by calling Content inside a
 * Box.
 */
package top.ixredor.feixue.trainer.ui.screens

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composable

import top.ixredor.feixue.trainer.data.UserState
import top.ixredor.feixue.trainer.ui.components.LevelHero

/** Hero card: level, level title, session count, total rank and daily rank. */
class LevelHeroPanel(
    private val user: UserState,
    private val totalRankText: String,
    private val dailyRankText: String,
    private val onOpenTrainData: () -> Unit,
    private val onOpenRank: () -> Unit,
    private val onOpenLevel: () -> Unit,
) {
    @Composable
    fun BoxScope.Content() {
        // Level number and title both come from user.level; the rank texts arrive already
        // formatted, so this class formats nothing itself.
        LevelHero(
            lv = user.level.lv,
            title = user.level.title,
            sessions = user.sessions,
            totalRankText = totalRankText,
            dailyRankText = dailyRankText,
            onOpenTrainData = onOpenTrainData,
            onOpenRank = onOpenRank,
            onOpenLevel = onOpenLevel,
        )
    }
}
