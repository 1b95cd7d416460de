/*
 * Draws the map-style toggle's label from usaOrtofoto; reading the state inside the composable
 * makes the label redraw whenever the flag flips.
 */
package com.nortatro.rbrecorder

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/**
 * Holds the state holder rather than its value, so a new instance is never needed when the flag
 * changes.
 */
class OrtofotoButtonLabel(private val usaOrtofoto: MutableState<Boolean>) {
    @Composable
    operator fun invoke(scope: RowScope) {
        // The label names the other choice: "Outdoor" while usaOrtofoto is true, "Ortofoto"
        // otherwise.
        Text(if (usaOrtofoto.value) "Outdoor" else "Ortofoto")
    }
}
