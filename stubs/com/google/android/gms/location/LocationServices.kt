// Stand-in for Google Play services' location API (com.google.android.gms.location), which is not served
// here: only the members the app calls. It answers from the platform's LocationManager.
package com.google.android.gms.location

import android.content.Context
import android.location.LocationManager

object LocationServices {
    @JvmStatic
    fun getFusedLocationProviderClient(context: Context): FusedLocationProviderClient =
        FusedLocationProviderClient(context.getSystemService(Context.LOCATION_SERVICE) as LocationManager)
}
