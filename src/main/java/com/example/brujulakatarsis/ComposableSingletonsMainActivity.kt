package com.example.brujulakatarsis

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * The capture-free composable lambdas of MainActivity.kt, each made once: the buttons' labels.
 */
internal object `ComposableSingletons$MainActivityKt` {
    val `lambda-1`: @Composable RowScope.() -> Unit = { Text(text = "Marcar punto actual") }
    val `lambda-10`: @Composable RowScope.() -> Unit = { Text(text = "Borrar") }
}
