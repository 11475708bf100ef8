/*
 * Private setters write a value straight into a Compose state holder, so readers recompose; no
 * input is checked.
 */
package top.ixredor.feixue.trainer.ui.screens

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

// Setters for the state held by the level and task screens.

private fun setLevelState(state: MutableIntState, i: Int) = run { state.intValue = i }

private fun setTaskIntState(state: MutableIntState, i: Int) = run { state.intValue = i }

/**
 * Stores the string unchanged, empty included.
 */
private fun setTaskText(state: MutableState<String>, s: String) = run { state.value = s }
