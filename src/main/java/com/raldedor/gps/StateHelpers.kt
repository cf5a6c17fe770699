package com.raldedor.gps

import androidx.compose.runtime.MutableState

// ── Polygon list ──────────────────────────────────────────────────────────────

/** Chooses the polygon whose construction table is shown. */
fun setConstructionTablePolygon(state: MutableState<Polygon?>, polygon: Polygon?) {
    state.value = polygon
}

/** Marks an item as awaiting delete confirmation. */
fun <T> setDeleteConfirmId(state: MutableState<T>, id: T) {
    state.value = id
}

/** Marks an item as being renamed. */
fun <T> setEditingId(state: MutableState<T>, id: T) {
    state.value = id
}

/** Sets the text of the rename field. */
fun setEditingText(state: MutableState<String>, text: String) {
    state.value = text
}

fun readExpandedPolygonIds(state: MutableState<Set<Int>>): Set<Int> = state.value

/** Assigns a new set, so the state registers the change. */
fun setExpandedPolygonIds(state: MutableState<Set<Int>>, ids: Set<Int>) {
    state.value = ids
}

// ── Projects page: form fields and flags ──────────────────────────────────────

fun projectsPageShowForm(showForm: MutableState<Boolean>): Boolean = showForm.value

fun projectsPageLogoDelete(logoDeleteConfirm: MutableState<Boolean>): Boolean = logoDeleteConfirm.value

fun projectsPageSetLogoDelete(logoDeleteConfirm: MutableState<Boolean>, value: Boolean) {
    logoDeleteConfirm.value = value
}

/** Null while a new project is being created. */
fun projectsPageEditingId(editingProjectId: MutableState<Int?>): Int? = editingProjectId.value

fun projectsPageFormName(formName: MutableState<String>): String = formName.value

fun projectsPageSetFormName(formName: MutableState<String>, value: String) {
    formName.value = value
}

fun projectsPageFormPromovente(formPromovente: MutableState<String>): String = formPromovente.value

fun projectsPageSetFormPromovente(formPromovente: MutableState<String>, value: String) {
    formPromovente.value = value
}

fun projectsPageFormUbicacion(formUbicacion: MutableState<String>): String = formUbicacion.value

fun projectsPageSetFormUbicacion(formUbicacion: MutableState<String>, value: String) {
    formUbicacion.value = value
}

fun projectsPageFormMunicipio(formMunicipio: MutableState<String>): String = formMunicipio.value

fun projectsPageSetFormMunicipio(formMunicipio: MutableState<String>, value: String) {
    formMunicipio.value = value
}

fun projectsPageFormEstado(formEstado: MutableState<String>): String = formEstado.value

fun projectsPageSetFormEstado(formEstado: MutableState<String>, value: String) {
    formEstado.value = value
}

fun projectsPageFormTipo(formTipo: MutableState<String>): String = formTipo.value

fun projectsPageSetFormTipo(formTipo: MutableState<String>, value: String) {
    formTipo.value = value
}

fun projectsPageFormFolio(formFolio: MutableState<String>): String = formFolio.value

fun projectsPageSetFormFolio(formFolio: MutableState<String>, value: String) {
    formFolio.value = value
}

fun projectsPageFormResponsable(formResponsable: MutableState<String>): String = formResponsable.value

fun projectsPageSetFormResponsable(formResponsable: MutableState<String>, value: String) {
    formResponsable.value = value
}

fun projectsPageFormObservaciones(formObservaciones: MutableState<String>): String = formObservaciones.value

fun projectsPageSetFormObservaciones(formObservaciones: MutableState<String>, value: String) {
    formObservaciones.value = value
}

// ── Projects page: form actions ───────────────────────────────────────────────

/** Opens the form for a new project: every field empty and no edited id. */
fun projectsPageOpenCreateForm(
    editingProjectId: MutableState<Int?>,
    formName: MutableState<String>,
    formPromovente: MutableState<String>,
    formUbicacion: MutableState<String>,
    formMunicipio: MutableState<String>,
    formEstado: MutableState<String>,
    formTipo: MutableState<String>,
    formObservaciones: MutableState<String>,
    formFolio: MutableState<String>,
    formResponsable: MutableState<String>,
    showForm: MutableState<Boolean>,
) {
    editingProjectId.value = null
    formName.value = ""
    formPromovente.value = ""
    formUbicacion.value = ""
    formMunicipio.value = ""
    formEstado.value = ""
    formTipo.value = ""
    formObservaciones.value = ""
    formFolio.value = ""
    formResponsable.value = ""
    showForm.value = true
}

/**
 * Opens the shared form on an existing project: fills every field from it and records its id, so
 * saving replaces that project instead of adding one.
 */
fun openEditForm(
    editingProjectId: MutableState<Int?>,
    formName: MutableState<String>,
    formPromovente: MutableState<String>,
    formUbicacion: MutableState<String>,
    formMunicipio: MutableState<String>,
    formEstado: MutableState<String>,
    formTipo: MutableState<String>,
    formObservaciones: MutableState<String>,
    formFolio: MutableState<String>,
    formResponsable: MutableState<String>,
    showForm: MutableState<Boolean>,
    project: Project,
) {
    editingProjectId.value = project.id
    formName.value = project.name
    formPromovente.value = project.promovente
    formUbicacion.value = project.ubicacion
    formMunicipio.value = project.municipio
    formEstado.value = project.estado
    formTipo.value = project.tipo
    formObservaciones.value = project.observaciones
    formFolio.value = project.folio
    formResponsable.value = project.responsable
    showForm.value = true
}

/**
 * Saves the form. The name is trimmed and required (the other fields are kept as typed); a blank
 * name saves nothing and keeps the form open. A new project gets the next id and becomes the
 * active one. An edited project keeps its id, creation time and photo list. An edited id that no
 * longer exists is saved as a new project.
 */
fun projectsPageSaveForm(
    projects: List<Project>,
    onSave: (Project) -> Unit,
    onSetActive: (Int) -> Unit,
    formName: MutableState<String>,
    editingProjectId: MutableState<Int?>,
    formPromovente: MutableState<String>,
    formUbicacion: MutableState<String>,
    formMunicipio: MutableState<String>,
    formEstado: MutableState<String>,
    formTipo: MutableState<String>,
    formObservaciones: MutableState<String>,
    formFolio: MutableState<String>,
    formResponsable: MutableState<String>,
    showForm: MutableState<Boolean>,
) {
    val name = formName.value.trim()
    if (name.isBlank()) return
    val existing = editingProjectId.value?.let { id -> projects.firstOrNull { it.id == id } }
    if (existing != null) {
        onSave(
            existing.copy(
                name = name,
                promovente = formPromovente.value,
                ubicacion = formUbicacion.value,
                municipio = formMunicipio.value,
                estado = formEstado.value,
                tipo = formTipo.value,
                observaciones = formObservaciones.value,
                folio = formFolio.value,
                responsable = formResponsable.value,
            )
        )
    } else {
        val newId = (projects.maxOfOrNull { it.id } ?: 0) + 1
        onSave(
            Project(
                id = newId,
                name = name,
                promovente = formPromovente.value,
                ubicacion = formUbicacion.value,
                municipio = formMunicipio.value,
                estado = formEstado.value,
                tipo = formTipo.value,
                observaciones = formObservaciones.value,
                folio = formFolio.value,
                responsable = formResponsable.value,
            )
        )
        onSetActive(newId)
    }
    editingProjectId.value = null
    showForm.value = false
}

// ── Project card actions ──────────────────────────────────────────────────────

fun setActiveProject(onSetActive: (Int?) -> Unit, project: Project) {
    onSetActive(project.id)
}

/** Null means no active project. */
fun clearActiveProject(onSetActive: (Int?) -> Unit) {
    onSetActive(null)
}

/** Opens the photos page of this project. */
fun openPhotos(project: Project, viewingPhotosForProjectId: MutableState<Int?>) {
    viewingPhotosForProjectId.value = project.id
}

fun openReportDialog(project: Project, reportDialogForProjectId: MutableState<Int?>) {
    reportDialogForProjectId.value = project.id
}

/** Only records which project awaits confirmation. Nothing is deleted here. */
fun confirmDelete(project: Project, projectDeleteConfirmId: MutableState<Int?>) {
    projectDeleteConfirmId.value = project.id
}
