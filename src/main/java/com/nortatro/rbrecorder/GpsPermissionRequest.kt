/*
 * Decides at call time whether location access has to be requested. When neither fine nor coarse
 * location is granted, it launches one system request for both. Otherwise it marks GPS as
 * authorized in shared Compose state.
 */
package com.nortatro.rbrecorder

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import androidx.core.content.ContextCompat
import kotlinx.coroutines.CoroutineScope

class GpsPermissionRequest(
    private val context: Context,
    private val gpsPermissionLauncher: ManagedActivityResultLauncher<Array<String>, Map<String, @JvmSuppressWildcards Boolean>>,
    private val gpsAutorizzato: MutableState<Boolean>
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Either permission alone is enough, because the request is made only when both checks
        // fail, so a coarse-only grant counts as authorized.
        if (ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.ACCESS_FINE_LOCATION
            ) != PackageManager.PERMISSION_GRANTED &&
            ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.ACCESS_COARSE_LOCATION
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            // gpsAutorizzato is left unchanged on this branch; the user's answer arrives later as
            // a permission-to-granted map through the launcher's result callback.
            gpsPermissionLauncher.launch(
                arrayOf(
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION
                )
            )
        } else {
            gpsAutorizzato.value = true
        }
    }
}
