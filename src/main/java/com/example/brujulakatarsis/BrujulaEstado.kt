/*
 * Holds one immutable snapshot of compass heading, position, a marked point with its bearing,
 * distance and height difference, permission flags, steps since marking and a dialog flag.
 */
package com.example.brujulakatarsis

/**
 * Every field has a default, so the no-argument constructor gives zeroed readings, no marked point
 * and no permissions.
 */
data class BrujulaEstado(
    val azimuthGrados: Float = 0f,
    val latitudActual: Double = 0.0,
    val longitudActual: Double = 0.0,
    val altitud: Double = 0.0,
    val puntoMarcado: PuntoMarcado? = null,
    val anguloHaciaPunto: Float = 0f,
    val distanciaMetros: Float = 0f,
    val desnivelMetros: Float = 0f,
    val tienePermisoUbicacion: Boolean = false,
    val tienePermisoPasos: Boolean = false,
    val tienePermisoCamara: Boolean = false,
    val pasosDesdeMarcado: Int = 0,
    val mostrarDialogoManual: Boolean = false
)
