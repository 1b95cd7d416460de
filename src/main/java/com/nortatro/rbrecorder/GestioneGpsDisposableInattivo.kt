/*
 * Gives a disposable effect a result whose disposal performs no work.
 */
package com.nortatro.rbrecorder

import androidx.compose.runtime.DisposableEffectResult

/**
 * Dispose does nothing, so nothing is released when the effect leaves.
 */
class GestioneGpsDisposableInattivo : DisposableEffectResult {
    override fun dispose() {}
}
