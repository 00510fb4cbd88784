// Stand-in for Google Play services' location priorities: only the one the app asks for.
package com.google.android.gms.location

object Priority {
    const val PRIORITY_HIGH_ACCURACY = 100
}
