/*
 * Combines compass sensors, periodic location fixes and the step counter into one observable state
 * for a UI that guides back to a marked point, and also reads or writes gallery photos. Sensor
 * callbacks and a polling coroutine each fold their readings into the state. Location polling
 * derives bearing, distance and height difference against the currently marked point. The point
 * and its step baseline are kept in SharedPreferences. init restores them before it registers
 * listeners or starts polling, so the first readings already compare against a restored point.
 */
package com.example.brujulakatarsis

import android.content.ContentValues
import android.content.Context
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.location.Location
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore
import android.widget.Toast
import androidx.exifinterface.media.ExifInterface
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import com.google.android.gms.tasks.CancellationTokenSource
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await
import java.io.IOException
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin

/**
 * The Context is used for preferences, sensors, location, the content resolver and toasts.
 */
class BrujulaViewModel(private val context: Context) : ViewModel() {

    /**
     * Every change goes through update with copy, so writes from sensor callbacks and the location
     * coroutine each apply to the latest value.
     */
    private val _estado = MutableStateFlow(BrujulaEstado())
    val estado: StateFlow<BrujulaEstado> = _estado.asStateFlow()

    private val fusedLocationClient: FusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(context)
    private val sensorManager = context.getSystemService(Context.SENSOR_SERVICE) as SensorManager

    /**
     * Each sensor is null on devices that lack it, and init then skips registering it.
     */
    private val accelerometer: Sensor? = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)
    private val magnetometer: Sensor? = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD)
    private val stepCounter: Sensor? = sensorManager.getDefaultSensor(Sensor.TYPE_STEP_COUNTER)

    /**
     * The last readings are kept. The flags hold back azimuth until both sensors have reported at
     * least once.
     */
    private val lastAccelerometer = FloatArray(3)
    private val lastMagnetometer = FloatArray(3)
    private var isAccelerometerSet = false
    private var isMagnetometerSet = false
    /**
     * Both arrays are reused on every event: a 3x3 rotation matrix in row order, and azimuth,
     * pitch and roll in radians.
     */
    private val rotationMatrix = FloatArray(9)
    private val orientationAngles = FloatArray(3)

    // Variables para SharedPreferences (Punto persistente)
    private val prefs: SharedPreferences = context.getSharedPreferences("BrujulaPrefs", Context.MODE_PRIVATE)
    /**
     * -1 means there is no baseline. While it stays -1, step events only update currentTotalSteps
     * and the pasos value does not change, unless a point is marked: then the reading becomes it.
     */
    private var initialStepCount = prefs.getInt("initialStepCount", -1)
    /**
     * Holds the counter's raw cumulative value and stays -1 until the first step event of this
     * session.
     */
    private var currentTotalSteps = -1

    var fotoUri: Uri? = null 

    private val sensorListener = object : SensorEventListener {
        override fun onSensorChanged(event: SensorEvent?) {
            when (event?.sensor?.type) {
                Sensor.TYPE_ACCELEROMETER -> {
                    // Copies into the reused array, so the calculation below sees this reading
                    // paired with the other sensor's most recent one.
                    System.arraycopy(event!!.values, 0, lastAccelerometer, 0, event.values.size)
                    isAccelerometerSet = true
                    calcularAzimuth()
                }
                Sensor.TYPE_MAGNETIC_FIELD -> {
                    System.arraycopy(event!!.values, 0, lastMagnetometer, 0, event.values.size)
                    isMagnetometerSet = true
                    calcularAzimuth()
                }
                Sensor.TYPE_STEP_COUNTER -> {
                    // Example: a baseline of 1000 and a reading of 1250 give pasosDesdeMarcado
                    // 250.
                    currentTotalSteps = event!!.values[0].toInt()
                    // This covers a point restored or marked before the counter reported: its
                    // first reading becomes the baseline, so the count starts at 0.
                    if (initialStepCount == -1 && _estado.value.puntoMarcado != null) {
                        initialStepCount = currentTotalSteps
                        prefs.edit().putInt("initialStepCount", initialStepCount).apply()
                    }
                    if (initialStepCount != -1) {
                        val pasosRecorridos = currentTotalSteps - initialStepCount
                        _estado.update { it.copy(pasosDesdeMarcado = pasosRecorridos) }
                    }
                }
            }
        }
        // Accuracy changes are ignored.
        override fun onAccuracyChanged(sensor: Sensor, accuracy: Int) {}
    }

    init {
        // LEER DATOS DE SHARED PREFERENCES AL INICIAR
        val savedLat = prefs.getFloat("lat", 0f).toDouble()
        val savedLon = prefs.getFloat("lon", 0f).toDouble()
        val savedAlt = prefs.getFloat("alt", 0f).toDouble()
        val hasPoint = prefs.getBoolean("hasPoint", false)
        
        // hasPoint is written by marcarPunto and removed by the clear in limpiarPuntoMarcado.
        if (hasPoint) {
            _estado.update { 
                it.copy(puntoMarcado = PuntoMarcado(savedLat, savedLon, savedAlt))
            }
        }
        // SENSOR_DELAY_UI sets the event rate for all three sensors.
        accelerometer?.let { sensorManager.registerListener(sensorListener, it, SensorManager.SENSOR_DELAY_UI) }
        magnetometer?.let { sensorManager.registerListener(sensorListener, it, SensorManager.SENSOR_DELAY_UI) }
        stepCounter?.let { sensorManager.registerListener(sensorListener, it, SensorManager.SENSOR_DELAY_UI) }
        iniciarActualizacionUbicacion()
    }

    override fun onCleared() {
        // Stops all three sensors. The polling loop ends on its own because viewModelScope is
        // cancelled when the ViewModel is cleared.
        sensorManager.unregisterListener(sensorListener)
    }

    private fun calcularAzimuth() {
        // A rotation matrix needs both gravity and magnetic readings.
        if (isAccelerometerSet && isMagnetometerSet) {
            SensorManager.getRotationMatrix(rotationMatrix, null, lastAccelerometer, lastMagnetometer)
            SensorManager.getOrientation(rotationMatrix, orientationAngles)
            // Index 0 is the azimuth in radians, in the range -π to π.
            val azimuth = Math.toDegrees(orientationAngles[0].toDouble()).toFloat()
            // Maps the result to 0 to 360. For example, -90 becomes 270, and 45 becomes 405 % 360
            // = 45.
            _estado.update { it.copy(azimuthGrados = (azimuth + 360) % 360) }
        }
    }

    private fun iniciarActualizacionUbicacion() {
        viewModelScope.launch {
            // Runs until viewModelScope is cancelled. The delay is the point where cancellation
            // takes effect.
            while (true) {
                try {
                    // await suspends until the fused provider's task finishes. A null result means
                    // no fix, and the state is left unchanged.
                    val location = fusedLocationClient.getCurrentLocation(Priority.PRIORITY_HIGH_ACCURACY, CancellationTokenSource().token).await()
                    if (location != null) {
                        // The derived values use the point inside this same state snapshot, so a
                        // point marked in between is picked up on the next fix.
                        _estado.update { currentEstado ->
                            currentEstado.copy(
                                latitudActual = location.latitude,
                                longitudActual = location.longitude,
                                altitud = location.altitude,
                                anguloHaciaPunto = calcularAnguloHaciaPunto(location.latitude, location.longitude, currentEstado.puntoMarcado),
                                distanciaMetros = calcularDistancia(location.latitude, location.longitude, currentEstado.puntoMarcado),
                                desnivelMetros = (location.altitude - (currentEstado.puntoMarcado?.altitud ?: location.altitude)).toFloat()
                            )
                        }
                    }
                } catch (e: Exception) {}
                // Waits 2 seconds between requests, on top of the time the request itself takes.
                delay(2000)
            }
        }
    }

    /**
     * Initial great-circle bearing. Example: from (0,0) to (0,1), x is 0 and y is positive, so
     * atan2 gives 90 degrees, which is east.
     */
    private fun calcularAnguloHaciaPunto(lat1: Double, lon1: Double, punto: PuntoMarcado?): Float {
        if (punto == null) return 0f
        val dLon = Math.toRadians(punto.longitud) - Math.toRadians(lon1)
        val lat1Rad = Math.toRadians(lat1)
        val lat2Rad = Math.toRadians(punto.latitud)
        val y = sin(dLon) * cos(lat2Rad)
        val x = cos(lat1Rad) * sin(lat2Rad) - sin(lat1Rad) * cos(lat2Rad) * cos(dLon)
        return (Math.toDegrees(atan2(y, x)).toFloat() + 360) % 360
    }

    /**
     * Location.distanceBetween writes metres into results[0]. With no point, the result is 0.
     */
    private fun calcularDistancia(lat1: Double, lon1: Double, punto: PuntoMarcado?): Float {
        if (punto == null) return 0f
        val results = FloatArray(1)
        Location.distanceBetween(lat1, lon1, punto.latitud, punto.longitud, results)
        return results[0]
    }

    // FUNCIÓN PARA MARCAR PUNTO Y GUARDAR EN SHARED PREFERENCES
    fun marcarPunto(lat: Double, lon: Double, alt: Double) {
        initialStepCount = currentTotalSteps
        // Saves the step baseline with the point, so the step count since marking survives a
        // restart. If the counter has not reported yet in this session, currentTotalSteps is still
        // -1, so there is no baseline yet and the counter's first reading becomes it.
        prefs.edit().apply {
            putFloat("lat", lat.toFloat())
            putFloat("lon", lon.toFloat())
            putFloat("alt", alt.toFloat())
            putBoolean("hasPoint", true)
            putInt("initialStepCount", initialStepCount)
            apply()
        }
        // Shows zeros right away. Bearing and distance are recomputed on the next location poll.
        _estado.update { it.copy(puntoMarcado = PuntoMarcado(lat, lon, alt), distanciaMetros = 0f, desnivelMetros = 0f, pasosDesdeMarcado = 0) }
    }

    fun marcarPuntoActual() {
        // Uses the last polled fix. Before any fix arrives, these are the state's initial values.
        marcarPunto(_estado.value.latitudActual, _estado.value.longitudActual, _estado.value.altitud)
    }

    // FUNCIÓN PARA LIMPIAR SHARED PREFERENCES
    fun limpiarPuntoMarcado() {
        initialStepCount = -1
        // clear removes every key in BrujulaPrefs, including hasPoint and the step baseline, so a
        // restart loads no point.
        prefs.edit().clear().apply()
        _estado.update { it.copy(puntoMarcado = null, anguloHaciaPunto = 0f, distanciaMetros = 0f, desnivelMetros = 0f, pasosDesdeMarcado = 0) }
    }

    fun actualizarPermisos(ubicacion: Boolean, pasos: Boolean, camara: Boolean) {
        // Only records the flags. Nothing here registers or unregisters sensors.
        _estado.update { it.copy(tienePermisoUbicacion = ubicacion, tienePermisoPasos = pasos, tienePermisoCamara = camara) }
    }

    fun procesarFotoGaleria(uri: Uri) {
        try {
            // If no stream opens, nothing happens and no toast is shown.
            context.contentResolver.openInputStream(uri)?.use { inputStream ->
                val exif = ExifInterface(inputStream)
                val latLong = FloatArray(2)
                // getLatLong fills decimal degrees and returns false when the GPS tags are
                // missing.
                if (exif.getLatLong(latLong)) {
                    // The altitude falls back to 0.0 when the photo has no altitude tag.
                    marcarPunto(latLong[0].toDouble(), latLong[1].toDouble(), exif.getAltitude(0.0))
                    Toast.makeText(context, "Destino cargado desde la foto", Toast.LENGTH_SHORT).show()
                } else {
                    // This flag asks the UI for manual entry. cerrarDialogoManual resets it.
                    _estado.update { it.copy(mostrarDialogoManual = true) }
                    Toast.makeText(context, "La foto no tiene datos de ubicación. Ingrese manualmente.", Toast.LENGTH_LONG).show()
                }
            }
        } catch (e: Exception) {
            // Catches failures from opening the stream or parsing EXIF.
            Toast.makeText(context, "Error al procesar la imagen", Toast.LENGTH_SHORT).show()
        }
    }

    fun cerrarDialogoManual() {
        _estado.update { it.copy(mostrarDialogoManual = false) }
    }

    fun procesarYGuardarImagen(bitmap: Bitmap) {
        // guardarBitmapEnGaleria never suspends, so it runs entirely on the scope's dispatcher,
        // which is the main thread for viewModelScope.
        viewModelScope.launch {
            guardarBitmapEnGaleria(bitmap)
        }
    }

    internal fun guardarBitmapEnGaleria(bitmap: Bitmap) {
        // The millisecond timestamp gives each call a distinct name.
        val filename = "Katarsis_${System.currentTimeMillis()}.jpg"
        try {
            val contentValues = ContentValues().apply {
                put(MediaStore.MediaColumns.DISPLAY_NAME, filename)
                put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg")
                put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/Katarsis")
            }
            // RELATIVE_PATH only takes effect on API 29 and later. If insert returns null or no
            // stream opens, nothing can be written, so that counts as a failure.
            val uri = context.contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues)
                ?: throw IOException("MediaStore no creó la imagen")
            // Writes the JPEG at quality 95. The stream is closed by use.
            context.contentResolver.openOutputStream(uri)?.use { outputStream ->
                bitmap.compress(Bitmap.CompressFormat.JPEG, 95, outputStream)
            } ?: throw IOException("No se abrió la imagen")
            Toast.makeText(context, "Foto guardada", Toast.LENGTH_SHORT).show()
        } catch (e: Exception) {
            // Any failure from insert, opening the stream or compressing ends here.
            Toast.makeText(context, "Error al guardar", Toast.LENGTH_SHORT).show()
        }
    }
}
