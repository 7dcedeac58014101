/*
 * A popup entry that asks for a latitude and longitude in a dialog and sends that single point to
 * the parent's location simulator. The dialog is an inner class, so it shares the action's
 * myLatitude and myLongitude. doValidate parses the text fields and stores the values, and
 * doOKAction builds the scenario from those stored values. On OK the custom reference becomes the
 * parent's selection; cancelling leaves the selection as it was.
 */
package com.jetbrains.cidr.execution.simulator.location.actions

import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.DialogWrapper
import com.intellij.openapi.ui.ValidationInfo
import com.intellij.ui.EditorTextField
import com.intellij.util.SmartList
import com.intellij.util.ui.FormBuilder
import com.jetbrains.cidr.AppCodeBundle
import com.jetbrains.cidr.execution.simulator.location.Location
import com.jetbrains.cidr.execution.simulator.location.LocationScenarioReference
import com.jetbrains.cidr.execution.simulator.location.getValidLatitudeOrNull
import com.jetbrains.cidr.execution.simulator.location.getValidLongitudeOrNull
import javax.swing.JComponent

class SimulateCustomLocationAction(parentAction: SelectSimulateLocationAction) :
  SimulateLocationActionBase(LocationScenarioReference.CUSTOM_LOCATION_REFERENCE, parentAction) {
  private val DEFAULT_LOCATION: Location = Location(59.934349, 30.332837) // Saint Petersburg

  /**
   * These start from the default point and are overwritten each time both fields validate.
   */
  private var myLatitude: Double = DEFAULT_LOCATION.latitude
  private var myLongitude: Double = DEFAULT_LOCATION.longitude

  override fun setSelected(e: AnActionEvent, state: Boolean) {
    val project = e.project
    // Nothing happens if there is no open, undisposed project or if the dialog is cancelled; the
    // requested state is not used.
    if (project != null && project.isOpen && !project.isDisposed && SimulateCustomLocationDialog(project).showAndGet()) {
      changeSelectedState(true)
    }
  }

  private inner class SimulateCustomLocationDialog(project: Project) : DialogWrapper(project, false) {
    private val myLatitudeEdit: EditorTextField
    private val myLongitudeEdit: EditorTextField

    init {
      myLatitudeEdit = EditorTextField()
      myLongitudeEdit = EditorTextField()
      // This must follow the field creation, because init builds the center panel, which writes
      // into both fields.
      super.init()
      title = AppCodeBundle.message("execution.input.coordinates")
      isResizable = false
    }

    override fun createCenterPanel(): JComponent? {
      // Prefills the fields with the last accepted values, or with the default point on first use.
      myLatitudeEdit.text = myLatitude.toString()
      myLongitudeEdit.text = myLongitude.toString()
      val builder = FormBuilder()
        .addLabeledComponent(AppCodeBundle.message("execution.latitude.label"), myLatitudeEdit)
        .addLabeledComponent(AppCodeBundle.message("execution.longitude.label"), myLongitudeEdit)
      return builder.panel
    }

    override fun doOKAction() {
      val okAction = okAction
      // Sends only while the OK action is enabled. The point comes from the fields as last stored
      // by doValidate, not from a fresh parse of the text.
      if (okAction.isEnabled) {
        // A one-element scenario holds the simulated location at a fixed point.
        val locationScenario: List<Location> = SmartList(Location(myLatitude, myLongitude))
        myLocationSimulator.simulateLocationScenario(locationScenario)
        close(OK_EXIT_CODE)
      }
    }

    /**
     * Latitude is checked first, so with both fields invalid only the latitude error is shown.
     * Stored values change only when both parse; for example, an empty latitude field returns its
     * error and leaves both stored values untouched.
     */
    override fun doValidate(): ValidationInfo? {
      val latitude = myLatitudeEdit.text.getValidLatitudeOrNull()
      val longitude = myLongitudeEdit.text.getValidLongitudeOrNull()
      if (latitude == null) {
        return ValidationInfo(AppCodeBundle.message("execution.invalid.latitude.value"), myLatitudeEdit)
      }
      if (longitude == null) {
        return ValidationInfo(AppCodeBundle.message("execution.invalid.longitude.value"), myLongitudeEdit)
      }
      myLatitude = latitude
      myLongitude = longitude
      return null
    }

    override fun getPreferredFocusedComponent(): JComponent? {
      return myLatitudeEdit
    }
  }
}
