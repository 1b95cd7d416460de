/*
 * Wraps content in MaterialTheme with its default colours, typography and shapes.
 */
package com.nortatro.rbrecorder.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable

@Composable
fun RBRecorderTheme(content: @Composable () -> Unit) {
    MaterialTheme(content = content)
}
