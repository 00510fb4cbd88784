/*
 * Drives the real MainActivity under Robolectric. Before each test, accelerometer, magnetic and
 * step-counter sensors are added; abrir builds the activity, and helpers feed it locations, sensor
 * events, and gallery and camera results. The screen is read back through Compose semantics: nodos
 * gathers the trees of the activity and of any showing dialog, textos flattens their text, and
 * pulsar and escribir invoke click and set-text actions. Every helper that injects input idles the
 * main looper afterwards, so assertions see the recomposed screen. Tests check visible strings,
 * toasts, intents, media-store inserts, stored preferences and view model state.
 */
package com.example.brujulakatarsis

import android.Manifest
import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.database.Cursor
import android.graphics.Bitmap
import android.hardware.Sensor
import android.hardware.SensorManager
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import android.os.SystemClock
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import androidx.exifinterface.media.ExifInterface
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowSensor
import org.robolectric.shadows.ShadowToast
import java.awt.image.BufferedImage
import java.io.File
import java.time.Duration
import javax.imageio.ImageIO

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Tests add sensors, send events and simulate locations through the shadows of these two
     * services.
     */
    private val sensores = app.getSystemService(Context.SENSOR_SERVICE) as SensorManager
    private val ubicacion = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager

    @Before
    fun dispositivo() {
        // Without these sensors getDefaultSensor returns null and the !! in enviar throws; they
        // are added before any abrir call.
        for (tipo in intArrayOf(Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_MAGNETIC_FIELD, Sensor.TYPE_STEP_COUNTER)) {
            shadowOf(sensores).addSensor(ShadowSensor.newInstance(tipo))
        }
    }

    /**
     * With conPermisos, all three permissions are granted before the activity is built, so its
     * start-up request finds them already held; tests that pass false answer the request
     * themselves.
     */
    private fun abrir(conPermisos: Boolean = true): ActivityController<MainActivity> {
        if (conPermisos) {
            shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACTIVITY_RECOGNITION, Manifest.permission.CAMERA)
        }
        // setup runs the activity through create, start and resume and makes it visible, so the
        // Compose tree exists when helpers read it.
        return Robolectric.buildActivity(MainActivity::class.java).setup()
    }

    /**
     * Posts one GPS fix; idleFor then advances the main looper clock by two seconds and runs every
     * task due by then, not only tasks already queued.
     */
    private fun moverA(latitud: Double, longitud: Double, altitud: Double) {
        shadowOf(ubicacion).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            this.latitude = latitud; this.longitude = longitud; this.altitude = altitud
            // The fix carries the current wall-clock and elapsed-realtime stamps instead of zero.
            time = System.currentTimeMillis(); elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        })
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
    }

    /**
     * The sensor comes from getDefaultSensor, so the type must be one added before the test; the
     * idle afterwards lets posted state changes recompose.
     */
    private fun enviar(tipo: Int, vararg valores: Float) {
        shadowOf(sensores).sendSensorEventToListeners(
            SensorEventBuilder.newBuilder().setSensor(sensores.getDefaultSensor(tipo)!!).setValues(valores).build()
        )
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** A real JPEG written by the JDK, with GPS tags when a position is given. */
    private fun jpeg(nombre: String, latitud: Double? = null): File {
        val archivo = File(app.cacheDir, nombre)
        // A 4x4 image is enough for a valid JPEG; without a latitude the file has no GPS tags.
        ImageIO.write(BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "jpg", archivo)
        // When tags are written, the longitude is always -3.25 and the altitude 650; only the
        // latitude varies.
        if (latitud != null) ExifInterface(archivo.path).apply { setLatLong(latitud, -3.25); setAltitude(650.0); saveAttributes() }
        return archivo
    }

    private fun elegirFoto(actividad: Activity, archivo: File) {
        pulsar(actividad, "Elegir foto de la galería")
        val pedido = shadowOf(actividad).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT to "image/*", pedido.intent.action to pedido.intent.type)
        shadowOf(actividad).receiveResult(pedido.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(archivo)))
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun escribir(actividad: Activity, campo: String, texto: String) {
        // A text field is matched by its label, which appears among the node's Text values;
        // requiring SetText skips plain texts with the same words.
        val nodo = nodos(actividad).first { campo in textosDe(it) && SemanticsActions.SetText in it.config }
        nodo.config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(texto))
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Each ViewRootForTest holds one semantics tree. A Compose dialog has its own window, so
     * showing dialogs are searched too, or their buttons and fields would never be found.
     */
    private fun nodos(actividad: Activity): List<SemanticsNode> {
        val raices = mutableListOf<SemanticsNode>()
        fun buscar(vista: View) {
            if (vista is ViewRootForTest) raices += vista.semanticsOwner.rootSemanticsNode
            if (vista is ViewGroup) for (i in 0 until vista.childCount) buscar(vista.getChildAt(i))
        }
        buscar(actividad.window.decorView)
        ShadowDialog.getShownDialogs().filter { it.isShowing }.forEach { buscar(it.window!!.decorView) }
        // Depth-first, with each node before its children, which fixes the order that first() sees
        // in pulsar and escribir.
        fun todos(nodo: SemanticsNode): List<SemanticsNode> = listOf(nodo) + nodo.children.flatMap(::todos)
        return raices.flatMap(::todos)
    }

    /**
     * A node without a Text property gives an empty list.
     */
    private fun textosDe(nodo: SemanticsNode) = nodo.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text }

    private fun textos(actividad: Activity) = nodos(actividad).flatMap(::textosDe)

    private fun pulsar(actividad: Activity, texto: String) {
        // The first matching clickable node wins; with no match, first throws and the test fails.
        val nodo = nodos(actividad).first { texto in textosDe(it) && SemanticsActions.OnClick in it.config }
        nodo.config[SemanticsActions.OnClick].action!!.invoke()
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun arranqueEntregaLasRespuestasDePermisos() {
        val actividad = abrir(conPermisos = false).get()
        val pedido = shadowOf(actividad).lastRequestedPermission
        assertEquals(
            listOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACTIVITY_RECOGNITION, Manifest.permission.CAMERA),
            pedido.requestedPermissions.toList()
        )
        val g = PackageManager.PERMISSION_GRANTED
        val d = PackageManager.PERMISSION_DENIED
        // Results match by position: location granted, activity recognition denied, camera
        // granted, so only the activity notice should appear.
        actividad.onRequestPermissionsResult(pedido.requestCode, pedido.requestedPermissions, intArrayOf(g, d, g))
        shadowOf(Looper.getMainLooper()).idle()
        val vistos = textos(actividad)
        assertFalse(vistos.contains("Sin permiso de ubicación"))
        assertTrue(vistos.contains("Sin permiso de actividad física: no se cuentan los pasos"))
        assertFalse(vistos.contains("Sin permiso de cámara"))
    }

    @Test
    fun brujulaMuestraElRumboEnGradosDe0a360() {
        val actividad = abrir().get()
        // Gravity along z alone means the device lies flat, face up.
        enviar(Sensor.TYPE_ACCELEROMETER, 0f, 0f, 9.81f)
        // The field points along the device's right edge, so the top faces west: getOrientation gives -90.
        enviar(Sensor.TYPE_MAGNETIC_FIELD, 30f, 0f, -40f)
        assertTrue(textos(actividad).contains("Rumbo: 270°"))
    }

    @Test
    fun posicionYPuntoMarcadoDanRumboDistanciaYDesnivel() {
        val actividad = abrir().get()
        moverA(40.0, -3.0, 100.0)
        assertTrue(textos(actividad).contains("Posición: 40.000000, -3.000000 (100.0 msnm)"))
        pulsar(actividad, "Marcar punto actual")
        moverA(40.0, -2.99, 120.0)
        val vistos = textos(actividad)
        // The card shows the marked altitude of 100; the rise is current minus marked: 120 - 100 =
        // +20.0.
        assertTrue(vistos.contains("Altitud: 100.0 msnm (Desnivel: +20.0m)"))
        // 0.01 degrees of longitude at latitude 40 is about 1113 m × cos 40 ≈ 853 m; the check
        // allows 1 m either way around 853.9.
        val distancia = vistos.first { it.startsWith("📏 Dist: ") }.removePrefix("📏 Dist: ").removeSuffix("m").toFloat()
        assertEquals(853.9f, distancia, 1f)
        // The point lies due west: atan2 gives a negative bearing, kept in 0..360.
        assertEquals(270f, actividad.viewModel.estado.value.anguloHaciaPunto, 0.1f)
    }

    @Test
    fun desnivelNegativoSeMuestraConUnSoloSigno() {
        val actividad = abrir().get()
        moverA(40.0, -3.0, 100.0)
        pulsar(actividad, "Marcar punto actual")
        moverA(40.0, -3.0, 85.0)
        // 85 - 100 = -15.0, printed with its own minus sign and no added plus.
        assertTrue(textos(actividad).contains("Altitud: 100.0 msnm (Desnivel: -15.0m)"))
    }

    @Test
    fun puntoMarcadoSigueTrasRecrearLaActividad() {
        val controlador = abrir()
        moverA(40.5, -3.25, 650.0)
        pulsar(controlador.get(), "Marcar punto actual")
        assertTrue(textos(controlador.get()).contains("🎯 Punto Marcado"))
        controlador.pause().stop().destroy()
        // A new activity, built after the first was destroyed, still shows the point, so it is
        // kept beyond the first activity instance.
        val nueva = abrir().get()
        assertTrue(textos(nueva).contains("Lat: 40.500000 | Lon: -3.250000"))
    }

    @Test
    fun borrarQuitaLaTarjeta() {
        val actividad = abrir().get()
        pulsar(actividad, "Marcar punto actual")
        // Borrar is the card's delete button; afterwards the card title must be gone.
        pulsar(actividad, "Borrar")
        assertFalse(textos(actividad).contains("🎯 Punto Marcado"))
    }

    @Test
    fun enlaceAbreElSitio() {
        val actividad = abrir().get()
        pulsar(actividad, "www.sitio-brujula.example")
        val abierto = shadowOf(actividad).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, abierto.action)
        // The link opens with an http scheme added to the shown address.
        assertEquals(Uri.parse("http://www.sitio-brujula.example"), abierto.data)
    }

    @Test
    fun fotoDeLaGaleriaMarcaSuPuntoOPideElDestino() {
        val actividad = abrir().get()
        // Tagged photo: the destination comes from its tags, and the card shows 40.5, -3.25 and
        // 650.
        elegirFoto(actividad, jpeg("con_gps.jpg", latitud = 40.5))
        assertEquals("Destino cargado desde la foto", ShadowToast.getTextOfLatestToast())
        assertTrue(textos(actividad).containsAll(listOf("Lat: 40.500000 | Lon: -3.250000", "Altitud: 650.0 msnm (Desnivel: +0.0m)")))
        // Untagged photo: a toast asks for manual entry and the dialog opens.
        elegirFoto(actividad, jpeg("sin_gps.jpg"))
        assertEquals("La foto no tiene datos de ubicación. Ingrese manualmente.", ShadowToast.getTextOfLatestToast())
        assertTrue(textos(actividad).contains("Ingresar destino"))
        // A file that does not exist ends in the error toast.
        elegirFoto(actividad, File(app.cacheDir, "no_existe.jpg"))
        assertEquals("Error al procesar la imagen", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun dialogoManualMarcaSoloConTresNumeros() {
        val actividad = abrir().get()
        elegirFoto(actividad, jpeg("sin_gps.jpg"))
        // Cancelar closes the dialog; the second pick opens it again with empty fields.
        pulsar(actividad, "Cancelar")
        assertFalse(textos(actividad).contains("Ingresar destino"))
        elegirFoto(actividad, jpeg("sin_gps.jpg"))
        escribir(actividad, "Latitud", "10.5")
        escribir(actividad, "Altitud (m)", "3")
        // Only two fields are filled, so Aceptar marks nothing and the dialog stays.
        pulsar(actividad, "Aceptar")
        assertTrue(textos(actividad).contains("Ingresar destino"))
        assertFalse(textos(actividad).contains("🎯 Punto Marcado"))
        escribir(actividad, "Longitud", "-20.25")
        // All three fields now parse, so the point is marked and the dialog closes.
        pulsar(actividad, "Aceptar")
        val vistos = textos(actividad)
        assertFalse(vistos.contains("Ingresar destino"))
        assertTrue(vistos.containsAll(listOf("Lat: 10.500000 | Lon: -20.250000", "Altitud: 3.0 msnm (Desnivel: +0.0m)")))
    }

    @Test
    fun fotoDeLaCamaraSeGuardaEnLaGaleria() {
        val actividad = abrir().get()
        pulsar(actividad, "Tomar foto")
        // Answers as a camera app that wrote a photo where it was asked.
        val pedido = shadowOf(actividad).nextStartedActivityForResult
        // TakePicture passes the URI the activity stored in fotoUri as EXTRA_OUTPUT.
        val destino = pedido.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri::class.java)!!
        app.contentResolver.openOutputStream(destino)!!.use { it.write(jpeg("camara.jpg").readBytes()) }
        // Success carries no data intent; the activity reads the photo back from that URI.
        shadowOf(actividad).receiveResult(pedido.intent, Activity.RESULT_OK, null)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("Foto guardada", ShadowToast.getTextOfLatestToast())
        // single fails if the external images collection gets zero inserts or more than one.
        val valores = shadowOf(app.contentResolver).insertStatements.single { it.uri == MediaStore.Images.Media.EXTERNAL_CONTENT_URI }.contentValues
        assertTrue(valores.getAsString(MediaStore.MediaColumns.DISPLAY_NAME).matches(Regex("Katarsis_\\d+\\.jpg")))
        assertEquals("image/jpeg", valores.getAsString(MediaStore.MediaColumns.MIME_TYPE))
        assertEquals("Pictures/Katarsis", valores.getAsString(MediaStore.MediaColumns.RELATIVE_PATH))
    }

    /** A media store that creates nothing: insert answers null. */
    class MediaSinEspacio : ContentProvider() {
        override fun onCreate() = true
        /**
         * This null result is the failed insert that the next test relies on.
         */
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?): Cursor? = null
        override fun getType(uri: Uri): String? = null
        override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
        override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
    }

    @Test
    fun fotoQueMediaStoreNoCreaAvisaElError() {
        // Registered under the MediaStore authority before the save runs, so the insert reaches
        // this provider.
        Robolectric.setupContentProvider(MediaSinEspacio::class.java, MediaStore.AUTHORITY)
        val actividad = abrir().get()
        // Calling the view model directly skips the camera; the 4x4 bitmap only needs to exist.
        actividad.viewModel.procesarYGuardarImagen(Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888))
        assertEquals("Error al guardar", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun pasosDesdeElPuntoMarcadoSiguenTrasReiniciar() {
        val controlador = abrir()
        enviar(Sensor.TYPE_STEP_COUNTER, 1000f)
        pulsar(controlador.get(), "Marcar punto actual")
        // The count at marking, 1000, is the base: 1010 - 1000 = 10.
        enviar(Sensor.TYPE_STEP_COUNTER, 1010f)
        assertTrue(textos(controlador.get()).contains("👣 Pasos: 10"))
        controlador.pause().stop().destroy()
        // Destroying the activity must leave no sensor listener registered.
        assertTrue(shadowOf(sensores).listeners.isEmpty())
        val nueva = abrir().get()
        enviar(Sensor.TYPE_STEP_COUNTER, 1015f)
        // The new activity keeps base 1000: 1015 - 1000 = 15.
        assertTrue(textos(nueva).contains("👣 Pasos: 15"))
    }

    @Test
    fun marcarAntesDeLaPrimeraLecturaTomaEsaLecturaComoBase() {
        val actividad = abrir().get()
        pulsar(actividad, "Marcar punto actual")
        // Marked before any reading, so the first reading, 5000, becomes the base and 0 is shown.
        enviar(Sensor.TYPE_STEP_COUNTER, 5000f)
        assertTrue(textos(actividad).contains("👣 Pasos: 0"))
        enviar(Sensor.TYPE_STEP_COUNTER, 5004f)
        assertTrue(textos(actividad).contains("👣 Pasos: 4"))
        // The base is stored in preferences; the default of -1 tells a missing key apart from a
        // stored value.
        assertEquals(5000, app.getSharedPreferences("BrujulaPrefs", Context.MODE_PRIVATE).getInt("initialStepCount", -1))
    }
}
