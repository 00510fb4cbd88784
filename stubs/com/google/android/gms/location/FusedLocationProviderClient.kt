// Stand-in for Google Play services' fused location client: one fix from the platform's LocationManager,
// GPS for high accuracy and the network provider otherwise. The Task comes from the real play-services-tasks.
package com.google.android.gms.location

import android.annotation.SuppressLint
import android.location.Location
import android.location.LocationManager
import android.os.CancellationSignal
import androidx.core.location.LocationManagerCompat
import com.google.android.gms.tasks.CancellationToken
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource

class FusedLocationProviderClient internal constructor(private val locationManager: LocationManager) {

    /** Completes with the provider's current fix, or null when the provider is off or gives none in time. */
    @SuppressLint("MissingPermission")
    fun getCurrentLocation(priority: Int, cancellationToken: CancellationToken): Task<Location?> {
        val resultado = TaskCompletionSource<Location?>(cancellationToken)
        val proveedor = if (priority == Priority.PRIORITY_HIGH_ACCURACY) LocationManager.GPS_PROVIDER else LocationManager.NETWORK_PROVIDER
        val senal = CancellationSignal()
        cancellationToken.onCanceledRequested { senal.cancel() }
        try {
            LocationManagerCompat.getCurrentLocation(locationManager, proveedor, senal, Runnable::run) { resultado.trySetResult(it) }
        } catch (e: SecurityException) {
            resultado.trySetException(e)
        }
        return resultado.task
    }
}
