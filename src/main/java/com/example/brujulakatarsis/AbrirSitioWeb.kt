/*
 * Opens one fixed web address through the injected UriHandler whenever this object is invoked as a
 * plain no-argument function.
 */
package com.example.brujulakatarsis

import androidx.compose.ui.platform.UriHandler

internal class AbrirSitioWeb(private val uriHandler: UriHandler) : Function0<Unit> {
    override fun invoke() {
        uriHandler.openUri("http://www.sitio-brujula.example")
    }
}
