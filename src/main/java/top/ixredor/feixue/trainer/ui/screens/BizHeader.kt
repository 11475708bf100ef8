/*
 * Holds a header's colors, emoji and title; the subtitle and stat pairs default to empty.
 */
package top.ixredor.feixue.trainer.ui.screens

import androidx.compose.ui.graphics.Color

data class BizHeader(
    val colors : List<Color>,
    val emoji  : String,
    val title  : String,
    val sub    : String = "",
    val stats  : List<Pair<String,String>> = emptyList(),
)
