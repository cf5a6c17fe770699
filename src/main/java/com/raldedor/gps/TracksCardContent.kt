package com.raldedor.gps

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// ===============================
// TARJETA DE REGISTRO DE RECORRIDO
// ===============================
@Composable
fun TracksCardContent(
    trackStatus: TrackRecordingStatus,
    liveTrackPoints: List<TrackPoint>,
    gps: GpsData,
    activeProjectName: String?,
    finalizarTrack: () -> Unit,
    liveDistance: Double,
    elapsedSeconds: Long,
    unitSystem: State<UnitSystem>
,
    selectedActivityType: MutableState<String>,
    activityTypeOptions: List<String>
) {
    Column(
        modifier = Modifier.padding(16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {

        Text("REGISTRO DE RECORRIDO", fontWeight = FontWeight.Bold)

        Spacer(Modifier.height(6.dp))

        // Because this when is used as an expression, it must cover every TrackRecordingStatus. A
        // new status will not compile until it gets its own text here.
        val statusText = when (trackStatus) {
            TrackRecordingStatus.RECORDING -> "● Grabando..."
            TrackRecordingStatus.PAUSED -> "❚❚ En pausa"
            TrackRecordingStatus.IDLE -> "Sin grabación activa"
        }

        Text(statusText, fontWeight = FontWeight.Bold)

        Spacer(Modifier.height(12.dp))

        // Datos de recorrido (solo si hay grabación activa/pausada)
        if (trackStatus != TrackRecordingStatus.IDLE) {
            // Distancia y tiempo en dos columnas.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                // Both cards have weight 1f, so distance and time each take half the row, minus
                // the 8 dp gap. Reading unitSystem.value here re-runs this composable when the
                // unit system changes.
                FixedInfoCard(
                    title = "DISTANCIA",
                    value = com.raldedor.gps.formatDistanceUnit(liveDistance, unitSystem.value),
                    unit = "",
                    modifier = Modifier.weight(1f)
                )

                FixedInfoCard(
                    title = "TIEMPO",
                    value = formatDuration(elapsedSeconds),
                    unit = "",
                    modifier = Modifier.weight(1f)
                )
            }

            Spacer(Modifier.height(8.dp))

            // The count comes from the size of liveTrackPoints, so it updates only when the caller
            // passes a new list.
            FixedInfoCard(
                title = "PUNTOS REGISTRADOS",
                value = liveTrackPoints.size.toString(),
                unit = "",
                modifier = Modifier.fillMaxWidth()
            )

            Spacer(Modifier.height(10.dp))
        }

        // Velocidad (siempre visible, también en IDLE)
        FixedInfoCard(
            title = "VELOCIDAD",
            value = com.raldedor.gps.formatSpeedUnit(gps.speedKmh, unitSystem.value),
            unit = speedUnitLabel(unitSystem.value),
            modifier = Modifier.fillMaxWidth()
        )

        Spacer(Modifier.height(10.dp))


        Text("Estado GPS: ${gps.status}")


        // A null project name is shown as "ninguno".
        Text("Proyecto activo: ${activeProjectName ?: "ninguno"}", fontSize = 12.sp)

        Spacer(Modifier.height(10.dp))

        when (trackStatus) {

            TrackRecordingStatus.IDLE -> {

                // =========================
                // MENÚ TIPO DE ACTIVIDAD
                // =========================
                Text("Actividad: ${selectedActivityType.value}", fontSize = 12.sp)
                Spacer(Modifier.height(6.dp))

                // Fila 1 (primeras 2 opciones)
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // The first two options form row 1 and every later option goes to row 2. Each
                    // button has weight 1f, so buttons in a row share its width equally: with 5
                    // options, row 1 has two halves and row 2 has three thirds. With two or fewer
                    // options, row 2 is empty.
                    activityTypeOptions.take(2).forEach { t: String ->
                        val selected: Boolean = (t == selectedActivityType.value)
                        // Selection is plain string equality. If the current value is not in
                        // activityTypeOptions, every button is outlined and none is filled.
                        if (selected) {
                            Button(
                                onClick = { selectedActivityType.value = t },
                                modifier = Modifier.weight(1f)
                            ) {
                                Text(t)
                            }
                        } else {
                            OutlinedButton(
                                onClick = { selectedActivityType.value = t },
                                modifier = Modifier.weight(1f)
                            ) {
                                Text(t)
                            }
                        }
                    }
                }

                Spacer(Modifier.height(6.dp))

                // Fila 2 (resto de opciones)
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // This must match the row 1 branch, because a tap anywhere only writes the
                    // option into selectedActivityType.
                    activityTypeOptions.drop(2).forEach { t: String ->
                        val selected: Boolean = (t == selectedActivityType.value)
                        if (selected) {
                            Button(
                                onClick = { selectedActivityType.value = t },
                                modifier = Modifier.weight(1f)
                            ) {
                                Text(t)
                            }
                        } else {
                            OutlinedButton(
                                onClick = { selectedActivityType.value = t },
                                modifier = Modifier.weight(1f)
                            ) {
                                Text(t)
                            }
                        }
                    }
                }

                Spacer(Modifier.height(10.dp))

                // Empezar stays disabled until the GPS reports both a latitude and a longitude; a
                // null in either one blocks starting a track.
                val hasPosition: Boolean = (gps.latitude != null && gps.longitude != null)

                Button(
                    onClick = {
                        TrackRecorder.start()
                    },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = hasPosition
                ) {
                    Text("Empezar")
                }
            }

            TrackRecordingStatus.RECORDING -> {
                Button(
                    onClick = { TrackRecorder.pause() },
                    modifier = Modifier.fillMaxWidth()
                ) {
                    Text("Pausar")
                }

                Spacer(Modifier.height(8.dp))

                // Finalizar goes through the caller's finalizarTrack, while start, pause and
                // resume call TrackRecorder directly.
                Button(
                    onClick = finalizarTrack,
                    modifier = Modifier.fillMaxWidth()
                ) {
                    Text("Finalizar")
                }
            }

            TrackRecordingStatus.PAUSED -> {
                Button(
                    onClick = { TrackRecorder.resume() },
                    modifier = Modifier.fillMaxWidth()
                ) {
                    Text("Reanudar")
                }

                Spacer(Modifier.height(8.dp))

                // This is the same finalizarTrack callback as in RECORDING, so a paused track can
                // be finished without resuming it first.
                Button(
                    onClick = finalizarTrack,
                    modifier = Modifier.fillMaxWidth()
                ) {
                    Text("Finalizar")
                }
            }
        }
    }
}
