package com.example.brujulakatarsis

/**
 * The marked point card's delete button: each click clears the point.
 */
internal class BorrarPuntoMarcado(private val viewModel: BrujulaViewModel) : Function0<Unit> {
    /**
     * After this click the card is gone, as borrarQuitaLaTarjeta checks.
     */
    override fun invoke() {
        viewModel.limpiarPuntoMarcado()
    }
}
