package com.example.brujulakatarsis

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * The capture-free composable lambdas of MainActivity.kt, each made once: the labels of the buttons, the dialog and its fields.
 */
internal object `ComposableSingletons$MainActivityKt` {
    val `lambda-1`: @Composable RowScope.() -> Unit = { Text(text = "Marcar punto actual") }
    val `lambda-2`: @Composable RowScope.() -> Unit = { Text(text = "Elegir foto de la galería") }
    val `lambda-3`: @Composable RowScope.() -> Unit = { Text(text = "Tomar foto") }
    val `lambda-4`: @Composable () -> Unit = { Text(text = "Ingresar destino") }
    val `lambda-5`: @Composable () -> Unit = { Text(text = "Latitud") }
    val `lambda-6`: @Composable () -> Unit = { Text(text = "Longitud") }
    val `lambda-7`: @Composable () -> Unit = { Text(text = "Altitud (m)") }
    val `lambda-8`: @Composable RowScope.() -> Unit = { Text(text = "Aceptar") }
    val `lambda-9`: @Composable RowScope.() -> Unit = { Text(text = "Cancelar") }
    val `lambda-10`: @Composable RowScope.() -> Unit = { Text(text = "Borrar") }
}
