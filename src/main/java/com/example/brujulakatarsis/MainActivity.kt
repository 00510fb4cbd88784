/*
 * Hosts the compass screen. The activity builds the BrujulaViewModel, asks for location,
 * activity-recognition and camera permissions at start, and wires the gallery picker and camera
 * capture into it. PantallaPrincipal draws whatever the view model's state flow holds. Data moves
 * one way: permission answers and photo results go into the view model, its estado is collected as
 * Compose state, and each new value recomposes the heading, the rotated rose and needle, the
 * position line, the permission notices and the marked point card. Camera capture needs fotoUri
 * set before the camera launches, because the result callback reads it back.
 */
package com.example.brujulakatarsis

import android.Manifest
import android.graphics.BitmapFactory
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.core.content.FileProvider
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import java.io.File

class MainActivity : ComponentActivity() {

    /**
     * Assigned in onCreate before any launcher or composable reads it; tests read its estado
     * directly.
     */
    lateinit var viewModel: BrujulaViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The factory passes applicationContext rather than the activity, so the view model holds
        // no reference to an activity it may outlive across recreation.
        viewModel = ViewModelProvider(this, viewModelFactory { initializer { BrujulaViewModel(applicationContext) } })[BrujulaViewModel::class.java]
        // Registered and launched in one chain during onCreate. An answer counts as granted only
        // when its map entry is exactly true, so a missing entry counts as denied. The flags go to
        // actualizarPermisos in the order location, activity, camera.
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { respuestas ->
            viewModel.actualizarPermisos(
                respuestas[Manifest.permission.ACCESS_FINE_LOCATION] == true,
                respuestas[Manifest.permission.ACTIVITY_RECOGNITION] == true,
                respuestas[Manifest.permission.CAMERA] == true
            )
        }.launch(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACTIVITY_RECOGNITION, Manifest.permission.CAMERA))
        // GetContent gives null when the user backs out, and then nothing is called.
        val galeria = registerForActivityResult(ActivityResultContracts.GetContent()) { uri -> uri?.let(viewModel::procesarFotoGaleria) }
        // The camera writes into fotoUri, which the view model keeps while the activity is recreated.
        val camara = registerForActivityResult(ActivityResultContracts.TakePicture()) { hecha ->
            val uri = viewModel.fotoUri
            if (hecha && uri != null) {
                // Nothing happens when the camera reports failure, fotoUri is null, the stream
                // cannot be opened or the bytes do not decode to a bitmap.
                contentResolver.openInputStream(uri)?.use(BitmapFactory::decodeStream)?.let(viewModel::procesarYGuardarImagen)
            }
        }
        // Each capture reuses the cache file foto.jpg and overwrites it. The authority must match
        // the FileProvider declared for this package. fotoUri is stored before launch because the
        // result callback receives only the success flag.
        val tomarFoto = {
            val uri = FileProvider.getUriForFile(this, "$packageName.fileprovider", File(cacheDir, "foto.jpg"))
            viewModel.fotoUri = uri
            camara.launch(uri)
        }
        setContent { MaterialTheme { Surface { PantallaPrincipal(viewModel, { galeria.launch("image/*") }, tomarFoto) } } }
    }
}

@Composable
fun PantallaPrincipal(viewModel: BrujulaViewModel, elegirFoto: () -> Unit, tomarFoto: () -> Unit) {
    // collectAsState subscribes while the screen is composed; each new estado value recomposes
    // everything below that reads actual.
    val estado = viewModel.estado.collectAsState()
    val actual = estado.value
    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(text = String.format("Rumbo: %.0f°", actual.azimuthGrados), style = MaterialTheme.typography.headlineMedium)
        // The rose turns against the heading so north stays north; the needle points at the marked point.
        Box(contentAlignment = Alignment.Center) {
            // Example: heading 90 (facing east) turns the rose 90 degrees counter-clockwise, which
            // brings its N to the left edge, where north lies.
            Image(painterResource(R.drawable.rosasinfondo), "Rosa de los vientos", Modifier.size(240.dp).rotate(-actual.azimuthGrados))
            // Example: with the point at bearing 270 and heading 90, the needle turns 180 and
            // points to the bottom of the screen, behind the user.
            Image(painterResource(R.drawable.brujula), "Aguja", Modifier.size(160.dp).rotate(actual.anguloHaciaPunto - actual.azimuthGrados))
        }
        Text(
            text = if (actual.tienePermisoUbicacion) {
                // Six decimals for coordinates and one for altitude: 40, -3 and 100 give
                // "Posición: 40.000000, -3.000000 (100.0 msnm)".
                String.format("Posición: %.6f, %.6f (%.1f msnm)", actual.latitudActual, actual.longitudActual, actual.altitud)
            } else {
                "Sin permiso de ubicación"
            }
        )
        if (!actual.tienePermisoPasos) Text(text = "Sin permiso de actividad física: no se cuentan los pasos")
        if (!actual.tienePermisoCamara) Text(text = "Sin permiso de cámara")
        Button(onClick = viewModel::marcarPuntoActual) { Text(text = "Marcar punto actual") }
        Button(onClick = elegirFoto) { Text(text = "Elegir foto de la galería") }
        // Without camera permission the button is disabled, so tomarFoto cannot run.
        Button(onClick = tomarFoto, enabled = actual.tienePermisoCamara) { Text(text = "Tomar foto") }
        // Shown while the state flag is set; both dialog buttons close it through
        // cerrarDialogoManual.
        if (actual.mostrarDialogoManual) DialogoManual(viewModel)
        actual.puntoMarcado?.let { marcado ->
            Card(modifier = Modifier.fillMaxWidth()) { TarjetaPuntoMarcado(marcado, viewModel, estado)(this) }
        }
        // The click handler is built from the current LocalUriHandler; tests expect it to open the
        // http form of this address.
        Text(
            text = "www.sitio-brujula.example",
            color = MaterialTheme.colorScheme.primary,
            modifier = Modifier.clickable(onClick = AbrirSitioWeb(LocalUriHandler.current))
        )
    }
}

@Composable
fun DialogoManual(viewModel: BrujulaViewModel) {
    // Each field keeps raw text across recompositions; all three start empty again whenever the
    // dialog re-enters composition.
    val latitud = remember { mutableStateOf("") }
    val longitud = remember { mutableStateOf("") }
    val altitud = remember { mutableStateOf("") }
    AlertDialog(
        onDismissRequest = viewModel::cerrarDialogoManual,
        confirmButton = {
            TextButton(onClick = {
                // A field that is empty or not a number marks nothing and leaves the dialog open.
                val lat = latitud.value.toDoubleOrNull()
                val lon = longitud.value.toDoubleOrNull()
                val alt = altitud.value.toDoubleOrNull()
                if (lat != null && lon != null && alt != null) {
                    // Marking comes before closing, so the point is set even though closing
                    // removes this dialog and its entered text.
                    viewModel.marcarPunto(lat, lon, alt)
                    viewModel.cerrarDialogoManual()
                }
            }) { Text(text = "Aceptar") }
        },
        dismissButton = { TextButton(onClick = viewModel::cerrarDialogoManual) { Text(text = "Cancelar") } },
        title = { Text(text = "Ingresar destino") },
        text = {
            Column {
                OutlinedTextField(latitud.value, { latitud.value = it }, label = { Text(text = "Latitud") })
                OutlinedTextField(longitud.value, { longitud.value = it }, label = { Text(text = "Longitud") })
                OutlinedTextField(altitud.value, { altitud.value = it }, label = { Text(text = "Altitud (m)") })
            }
        }
    )
}
