package com.example.brujulakatarsis

/**
 * The marked point card's delete button: each click clears the point.
 */
internal class MainActivityPantallaPrincipalClosure4x1x3x1x1x1(private val viewModel: BrujulaViewModel) : Function0<Unit> {
    override fun invoke() {
        viewModel.limpiarPuntoMarcado()
    }
}
