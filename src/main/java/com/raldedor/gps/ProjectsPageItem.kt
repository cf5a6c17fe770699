/*
 * Renders the projects page as one lazy-list item: a header with help text and a back button, then
 * either a list view (new-project button, logo card, active project and project count) or a
 * project editor, chosen by the showForm state. Every editable value lives in a MutableState
 * passed in by the caller, so text fields, buttons and dialogs write straight into caller-owned
 * state and the change recomposes wherever that state is read. The logo card starts the system
 * photo picker through the supplied launcher and removes the logo through BrandingManager after a
 * confirm dialog. The Guardar button passes the form states, onSave and onSetActive to
 * projectsPageSaveForm.
 */
package com.raldedor.gps

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Mixes two kinds of input: plain values (projects, logoBitmap, activeProjectId) are fixed for the
 * life of an instance, so changes to them show only when the caller builds a new instance, while
 * the MutableState holders are both read and written here. The item keeps no state of its own, so
 * the caller must hold these states somewhere that outlives recomposition, or typed text and
 * dialog flags would reset.
 */
internal class ProjectsPageItem(
    val onBack: () -> Unit,
    val projects: List<Project>,
    val onSave: (Project) -> Unit,
    val onSetActive: (Int) -> Unit,
    val showForm: MutableState<Boolean>,
    val editingProjectId: MutableState<Int?>,
    val formName: MutableState<String>,
    val formPromovente: MutableState<String>,
    val formUbicacion: MutableState<String>,
    val formMunicipio: MutableState<String>,
    val formEstado: MutableState<String>,
    val formTipo: MutableState<String>,
    val formFolio: MutableState<String>,
    val formResponsable: MutableState<String>,
    val formObservaciones: MutableState<String>,
    val logoBitmap: Bitmap?,
    val pickLogoLauncher: ManagedActivityResultLauncher<PickVisualMediaRequest, Uri?>,
    val logoUploading: MutableState<Boolean>,
    val logoDeleteConfirm: MutableState<Boolean>,
    val logoStatus: MutableState<String?>,
    val context: Context,
    val logoVersion: MutableState<Int>,
    val activeProjectId: Int?,
) {
    /**
     * Declared as the invoke operator, so the caller can use an instance like a composable
     * function inside a lazy list item block, passing the item scope.
     */
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        // Title and help button share one row, with SpaceBetween pushing the help button to the
        // far end.
        Row(Modifier.fillMaxWidth(), Arrangement.SpaceBetween, Alignment.CenterVertically) {
            Text("PROYECTOS", style = MaterialTheme.typography.headlineMedium)
            HelpButton(
                "Agrupa waypoints, tracks, polígonos y fotos bajo un mismo proyecto " +
                        "(nombre, promovente, ubicación, municipio, estado, tipo y " +
                        "observaciones). Al activar un proyecto, todo lo que captures a partir " +
                        "de ese momento queda etiquetado automáticamente con él. Desde cada " +
                        "proyecto puedes exportar solo sus datos, o generar su informe " +
                        "fotográfico en PDF o Word."
            )
        }
        Spacer(Modifier.height(12.dp))
        // Placed above the mode branch, so going back is possible both from the list view and
        // halfway through the editor, without saving.
        Button(onClick = onBack) { Text("← Atrás") }
        Spacer(Modifier.height(16.dp))

        // Reading showForm during composition means any write to it, from the create button,
        // Guardar or Cancelar, switches between the two branches on the next recomposition.
        if (!projectsPageShowForm(showForm)) {
            // The argument order differs from the constructor (formObservaciones comes before
            // formFolio and formResponsable). All nine fields are MutableState<String>, so a
            // swapped argument still compiles and would put text into the wrong field; match the
            // helper's parameter order when adding a field.
            Button(
                onClick = {
                    projectsPageOpenCreateForm(
                        editingProjectId,
                        formName,
                        formPromovente,
                        formUbicacion,
                        formMunicipio,
                        formEstado,
                        formTipo,
                        formObservaciones,
                        formFolio,
                        formResponsable,
                        showForm
                    )
                },
                modifier = Modifier.fillMaxWidth(),
            ) { Text("+ NUEVO PROYECTO") }
            Spacer(Modifier.height(12.dp))

            Card(
                modifier = Modifier.fillMaxWidth()
            ) {
                Column(Modifier.padding(12.dp)) {
                    Text("LOGO (ENCABEZADO DE INFORMES)", fontWeight = FontWeight.Bold)
                    Spacer(Modifier.height(4.dp))
                    Text(
                        "Se imprime en la parte superior de tus PDFs.",
                        fontSize = 12.sp,
                        color = Color.Gray
                    )
                    Spacer(Modifier.height(8.dp))
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(10.dp)
                    ) {
                        // A null bitmap means no logo has been loaded for display, so a gray
                        // placeholder takes the 72dp image's place.
                        if (logoBitmap != null) {
                            Image(
                                bitmap = logoBitmap.asImageBitmap(),
                                contentDescription = "Logo del usuario",
                                modifier = Modifier.size(72.dp)
                            )
                        } else {
                            Text("Sin logo", color = Color.Gray)
                        }
                        Column(
                            Modifier.weight(1f),
                            verticalArrangement = Arrangement.spacedBy(4.dp)
                        ) {
                            // ImageOnly limits the picker to images; the picked Uri goes to
                            // whatever result callback the caller registered with the launcher.
                            // The button is disabled while logoUploading is true, so a second pick
                            // cannot start during an upload.
                            Button(
                                onClick = {
                                    pickLogoLauncher.launch(
                                        PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)
                                    )
                                },
                                enabled = !logoUploading.value,
                                modifier = Modifier.fillMaxWidth().heightIn(min = 40.dp),
                                contentPadding = PaddingValues(horizontal = 6.dp, vertical = 4.dp),
                            ) {
                                // The spinner sits inside the button beside its label, so progress
                                // shows without changing the layout around it.
                                if (logoUploading.value) {
                                    CircularProgressIndicator(
                                        modifier = Modifier.size(14.dp),
                                        strokeWidth = 2.dp
                                    )
                                    Spacer(Modifier.width(4.dp))
                                }
                                // Wording follows logoBitmap: null gives "Elegir imagen",
                                // otherwise "Cambiar imagen".
                                Text(
                                    if (logoBitmap == null) "📁 Elegir imagen" else "📁 Cambiar imagen",
                                    fontWeight = FontWeight.Bold,
                                    fontSize = 11.sp,
                                    maxLines = 1
                                )
                            }
                            // Only raises the confirm flag; nothing is deleted here. It is enabled
                            // only when a logo is shown and no upload is running, e.g. logoBitmap
                            // present but logoUploading true leaves it disabled.
                            OutlinedButton(
                                onClick = { logoDeleteConfirm.value = true },
                                enabled = logoBitmap != null && !logoUploading.value,
                                modifier = Modifier.fillMaxWidth().heightIn(min = 36.dp),
                                contentPadding = PaddingValues(horizontal = 6.dp, vertical = 4.dp),
                            ) { Text("🗑️ Borrar", fontSize = 11.sp, maxLines = 1) }
                        }
                    }
                    // The status line appears only while logoStatus is non-null, and it keeps its
                    // last message until something overwrites or clears it.
                    logoStatus.value?.let {
                        Spacer(Modifier.height(4.dp))
                        Text(it, fontSize = 11.sp, color = Color.Gray)
                    }
                }
            }

            // Confirming deletes the logo file, increments logoVersion and sets the status text. This item never
            // changes logoBitmap, which is a val, so the "Sin logo" state appears only once the
            // caller passes null after reacting to the new version.
            if (projectsPageLogoDelete(logoDeleteConfirm)) {
                // Tapping outside the dialog and Cancelar both just lower the flag, leaving the
                // logo file, logoVersion and logoStatus untouched.
                AlertDialog(
                    onDismissRequest = { projectsPageSetLogoDelete(logoDeleteConfirm, false) },
                    title = { Text("Eliminar logo") },
                    text = { Text("¿Eliminar tu logo? Dejará de aparecer en los informes PDF.") },
                    confirmButton = {
                        Button(onClick = {
                            BrandingManager.deleteLogo(context)
                            logoVersion.value++
                            logoStatus.value = "Logo eliminado"
                            projectsPageSetLogoDelete(logoDeleteConfirm, false)
                        }) { Text("Eliminar") }
                    },
                    dismissButton = {
                        OutlinedButton(onClick = { projectsPageSetLogoDelete(logoDeleteConfirm, false) }) { Text("Cancelar") }
                    }
                )
            }
            Spacer(Modifier.height(16.dp))

            // Takes the first project whose id equals activeProjectId. A null id, or an id missing
            // from the list (say 7 when the list holds ids 1 and 2), gives "ninguno".
            val activeName = projects.firstOrNull { it.id == activeProjectId }?.name ?: "ninguno"
            Text("Proyecto activo: $activeName", fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(8.dp))
            // Counts every entry in projects, active or not.
            Text("PROYECTOS GUARDADOS: ${projects.size}", fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(8.dp))
        } else {
            // A null editingProjectId means the form is creating a project; any id means it is
            // editing that one.
            Text(
                if (projectsPageEditingId(editingProjectId) == null) "NUEVO PROYECTO" else "EDITAR PROYECTO",
                fontWeight = FontWeight.Bold
            )
            Spacer(Modifier.height(8.dp))
            Column {
                // Each field reads its value through a projectsPageForm getter and writes every
                // keystroke back through the matching setter to its own state, so the text
                // survives recomposition. singleLine keeps the Enter key from adding line breaks.
                OutlinedTextField(
                    value = projectsPageFormName(formName),
                    onValueChange = {
                        projectsPageSetFormName(
                            formName,
                            it
                        )
                    },
                    label = { Text("Nombre *") },
                    modifier = Modifier.fillMaxWidth(),
                    singleLine = true
                )
                Spacer(Modifier.height(8.dp))
                OutlinedTextField(
                    value = projectsPageFormPromovente(formPromovente),
                    onValueChange = {
                        projectsPageSetFormPromovente(
                            formPromovente,
                            it
                        )
                    },
                    label = { Text("Promovente") },
                    modifier = Modifier.fillMaxWidth(),
                    singleLine = true
                )
                Spacer(Modifier.height(8.dp))
                OutlinedTextField(
                    value = projectsPageFormUbicacion(formUbicacion),
                    onValueChange = {
                        projectsPageSetFormUbicacion(
                            formUbicacion,
                            it
                        )
                    },
                    label = { Text("Ubicación") },
                    modifier = Modifier.fillMaxWidth(),
                    singleLine = true
                )
                Spacer(Modifier.height(8.dp))
                OutlinedTextField(
                    value = projectsPageFormMunicipio(formMunicipio),
                    onValueChange = {
                        projectsPageSetFormMunicipio(
                            formMunicipio,
                            it
                        )
                    },
                    label = { Text("Municipio") },
                    modifier = Modifier.fillMaxWidth(),
                    singleLine = true
                )
                Spacer(Modifier.height(8.dp))
                OutlinedTextField(
                    value = projectsPageFormEstado(formEstado),
                    onValueChange = {
                        projectsPageSetFormEstado(
                            formEstado,
                            it
                        )
                    },
                    label = { Text("Estado") },
                    modifier = Modifier.fillMaxWidth(),
                    singleLine = true
                )
                Spacer(Modifier.height(8.dp))
                OutlinedTextField(
                    value = projectsPageFormTipo(formTipo),
                    onValueChange = { projectsPageSetFormTipo(formTipo, it) },
                    label = { Text("Tipo de reporte") },
                    modifier = Modifier.fillMaxWidth(),
                    singleLine = true
                )
                Spacer(Modifier.height(8.dp))
                OutlinedTextField(
                    value = projectsPageFormFolio(formFolio),
                    onValueChange = { projectsPageSetFormFolio(formFolio, it) },
                    label = { Text("Folio") },
                    modifier = Modifier.fillMaxWidth(),
                    singleLine = true
                )
                Spacer(Modifier.height(8.dp))
                OutlinedTextField(
                    value = projectsPageFormResponsable(formResponsable),
                    onValueChange = { projectsPageSetFormResponsable(formResponsable, it) },
                    label = { Text("Elaboró / Responsable") },
                    modifier = Modifier.fillMaxWidth(),
                    singleLine = true
                )
                Spacer(Modifier.height(8.dp))
                // Unlike the other fields this one is not single-line and starts at three lines
                // tall, so longer notes can hold line breaks.
                OutlinedTextField(
                    value = projectsPageFormObservaciones(formObservaciones),
                    onValueChange = { projectsPageSetFormObservaciones(formObservaciones, it) },
                    label = { Text("Observaciones") },
                    modifier = Modifier.fillMaxWidth(),
                    minLines = 3
                )
                Spacer(Modifier.height(6.dp))
                // The button gets the current observations text and a callback that writes into
                // the same formObservaciones state the field above reads. Any text it passes to
                // that callback therefore replaces what the user typed and shows in the field at
                // once.
                AiRewriteButton(
                    projectsPageFormObservaciones(formObservaciones),
                    { projectsPageSetFormObservaciones(formObservaciones, it) })
                Spacer(Modifier.height(8.dp))
                // Photos are not captured in this form; the note sends the user to the project
                // card's photo button instead.
                Text(
                    "Fotografías: se agregan con el botón 📷 Fotografías de la tarjeta del proyecto (cámara y galería)",
                    fontSize = 12.sp
                )
                Spacer(Modifier.height(12.dp))
            }
            Spacer(Modifier.height(8.dp))

            // Recomputed on each recomposition from the name state: an empty name or one made only
            // of spaces, such as "   ", keeps Guardar disabled, matching the "Nombre *" required
            // label.
            val canSave = projectsPageFormName(formName).isNotBlank()
            // Same argument-order caution as the create button: the field states go in the
            // helper's parameter order, not the constructor's. projects, onSave and onSetActive
            // are passed along with the form states.
            Button(
                onClick = {
                    projectsPageSaveForm(
                        projects,
                        onSave,
                        onSetActive,
                        formName,
                        editingProjectId,
                        formPromovente,
                        formUbicacion,
                        formMunicipio,
                        formEstado,
                        formTipo,
                        formObservaciones,
                        formFolio,
                        formResponsable,
                        showForm
                    )
                },
                enabled = canSave,
                modifier = Modifier.fillMaxWidth()
            ) { Text("Guardar") }
            Spacer(Modifier.height(8.dp))
            // Only hides the form. The field states and editingProjectId keep their values, so
            // whatever is shown next depends on how the form is reopened; the create button sends
            // them through projectsPageOpenCreateForm first.
            OutlinedButton(
                onClick = { showForm.value = false },
                modifier = Modifier.fillMaxWidth()
            ) { Text("Cancelar") }
        }
    }
}
