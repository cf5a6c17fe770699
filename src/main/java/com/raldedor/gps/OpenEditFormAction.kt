/*
 * Wraps one project and the edit form's states into a no-argument callable, so a caller can hand
 * it over wherever a plain click lambda is expected. Invoking it forwards every held state, with
 * the project last, to openEditForm.
 */
package com.raldedor.gps

import androidx.compose.runtime.MutableState

internal class OpenEditFormAction(
    private val project: Project,
    private val editingProjectId: MutableState<Int?>,
    private val formName: MutableState<String>,
    private val formPromovente: MutableState<String>,
    private val formUbicacion: MutableState<String>,
    private val formMunicipio: MutableState<String>,
    private val formEstado: MutableState<String>,
    private val formTipo: MutableState<String>,
    private val formObservaciones: MutableState<String>,
    private val formFolio: MutableState<String>,
    private val formResponsable: MutableState<String>,
    private val showForm: MutableState<Boolean>
) : () -> Unit {
    /**
     * The project is passed after all the states, not first as in the constructor, matching
     * openEditForm's parameter order.
     */
    override operator fun invoke() { openEditForm(editingProjectId, formName, formPromovente, formUbicacion, formMunicipio, formEstado, formTipo, formObservaciones, formFolio, formResponsable, showForm, project) }
}
