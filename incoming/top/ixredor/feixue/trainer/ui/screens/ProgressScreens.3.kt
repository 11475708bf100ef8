package top.ixredor.feixue.trainer.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import top.ixredor.feixue.trainer.ui.theme.FxColors

// Draws a small caption above a larger bold value in a centred column.

@Composable
private fun SeasonCol(label: String, value: String, modifier: Modifier = Modifier, dim: Boolean = false, valueColor: Color? = null) {
    // Columns start at the top and centre their content, so several of these placed in a row line
    // up at their tops, each with its caption centred over its value.
    Column(modifier, verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
        // When dim is set, the caption uses translucent white instead of the theme's faint colour;
        // maxLines = 1 keeps the caption to a single line.
        Text(label, color = if (dim) Color(0x88FFFFFF) else FxColors.textFaint, fontSize = 10.sp, maxLines = 1)
        Spacer(Modifier.height(4.dp))
        // A given valueColor always wins; otherwise dim chooses plain white and the default is the
        // theme text colour, so dim = true with no valueColor draws white.
        Text(value, color = valueColor ?: (if (dim) Color.White else FxColors.text), fontSize = 15.sp, fontWeight = FontWeight.Bold, maxLines = 1)
    }
}
