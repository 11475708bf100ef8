/*
 * Label and icon pair for one bottom navigation tab.
 */
package top.ixredor.feixue.trainer

import androidx.compose.ui.graphics.vector.ImageVector

data class TabItem(val label: String, val icon: ImageVector)
