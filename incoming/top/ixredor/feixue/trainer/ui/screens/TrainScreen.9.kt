package top.ixredor.feixue.trainer.ui.screens

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// Indents the row by 16dp at the start and makes it scroll horizontally.
@Composable
private fun Modifier.horizontalScrollRow(): Modifier =
    then(Modifier.padding(start = 16.dp))
        .horizontalScroll(rememberScrollState())
