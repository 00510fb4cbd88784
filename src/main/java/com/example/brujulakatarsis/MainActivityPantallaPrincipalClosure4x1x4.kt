package com.example.brujulakatarsis

import androidx.compose.ui.platform.UriHandler

/**
 * Each click opens the fixed address through the platform URI handler.
 */
internal class MainActivityPantallaPrincipalClosure4x1x4(private val uriHandler: UriHandler) : Function0<Unit> {
    override fun invoke() {
        uriHandler.openUri("http://www.sitio-brujula.example")
    }
}
