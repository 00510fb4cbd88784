package com.example.brujulakatarsis

/** A marked destination: latitude and longitude in degrees, altitude in metres. */
data class PuntoMarcado(val latitud: Double, val longitud: Double, val altitud: Double)
