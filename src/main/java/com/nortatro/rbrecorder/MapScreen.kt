/*
 * Composable that places an empty FrameLayout inside Compose through AndroidView.
 */
package com.nortatro.rbrecorder

import android.widget.FrameLayout
import androidx.compose.runtime.Composable
import androidx.compose.ui.viewinterop.AndroidView

@Composable
fun MapScreen() {
    AndroidView(factory = { context ->
        FrameLayout(context)
    }
    )
}
