/*
 * Names fixed two-color lists that fit the colors list of a BizHeader.
 */
package top.ixredor.feixue.trainer.ui.screens

import androidx.compose.ui.graphics.Color

object BizPalette {
    /**
     * Each value is a 0xAARRGGBB literal, and the leading FF makes both colors fully opaque.
     */
    val blue   = listOf(Color(0xFF3A7BD5), Color(0xFF1E4FA3))
    val cyan   = listOf(Color(0xFF3BC6E0), Color(0xFF4A7BF0))
    val purple = listOf(Color(0xFF8A5CF6), Color(0xFF5B3FD6))
    val pink   = listOf(Color(0xFFF8579E), Color(0xFFD63384))
    val gold   = listOf(Color(0xFFF5A623), Color(0xFFD98A0B))
    val dark   = listOf(Color(0xFF2B3350), Color(0xFF141A2E))
    val green  = listOf(Color(0xFF2FBF71), Color(0xFF0E8F52))
    val orange = listOf(Color(0xFFFF8A3D), Color(0xFFF2603A))
}
