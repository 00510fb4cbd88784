/*
 * Draws the body of a card for a marked point, with the point's coordinates and altitude plus live
 * figures measured from it. Latitude, longitude and altitude come from the fixed PuntoMarcado
 * given at construction. Elevation change, steps and distance are read from estado.value while
 * composing, so a change to that state recomposes the card. The delete button hands its clicks to
 * BorrarPuntoMarcado, built with the view model.
 */
package com.example.brujulakatarsis

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

internal class TarjetaPuntoMarcado(
    private val marcado: PuntoMarcado,
    private val viewModel: BrujulaViewModel,
    private val estado: State<BrujulaEstado>
) {

    @Composable
    operator fun invoke(column: ColumnScope) {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(text = "🎯 Punto Marcado", fontWeight = FontWeight.Bold)
                // The click handler holds the view model and is built on every recomposition; the
                // button's label captures nothing, so the compiler makes it only once.
                Button(
                    onClick = BorrarPuntoMarcado(viewModel),
                    colors = ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.error),
                    content = { Text(text = "Borrar") }
                )
            }
            // String.format uses the default locale, so the decimal separator may be a comma, and
            // six decimals are always shown: 40.4168 prints as 40.416800.
            Text(text = String.format("Lat: %.6f | Lon: %.6f", marcado.latitud, marcado.longitud))
            // A zero or positive change gets an explicit plus sign, because %.1f adds only the
            // minus: 2.0 gives "+2.0m", 0.0 gives "+0.0m" and -1.5 gives "-1.5m".
            val desnivelTxt = if (estado.value.desnivelMetros >= 0.0f) {
                String.format("+%.1fm", estado.value.desnivelMetros)
            } else {
                String.format("%.1fm", estado.value.desnivelMetros)
            }
            // Altitude is printed to one decimal, and the signed change from desnivelTxt follows
            // it in parentheses.
            Text(text = String.format("Altitud: %.1f msnm (Desnivel: %s)", marcado.altitud, desnivelTxt))
            Spacer(modifier = Modifier.height(8.dp))
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top
            ) {
                // Steps and distance share one row, separated by a fixed 24 dp gap; a distance of
                // 12.34 prints as "📏 Dist: 12.3m".
                Text(text = "👣 Pasos: " + estado.value.pasosDesdeMarcado, color = MaterialTheme.colorScheme.primary, fontWeight = FontWeight.Bold)
                Spacer(modifier = Modifier.width(24.dp))
                Text(text = String.format("📏 Dist: %.1fm", estado.value.distanciaMetros), color = MaterialTheme.colorScheme.primary, fontWeight = FontWeight.Bold)
            }
        }
    }
}
