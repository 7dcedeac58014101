/*
 * A toolbar toggle that, while the run's process is alive, opens a popup of location scenarios and
 * remembers which one the user last picked. The popup is rebuilt on each click. It lists a "none"
 * entry, the run configuration's GPX scenarios, the current choice when it has no other entry, the
 * default references and a custom-coordinates entry. The child actions read and write
 * lastSelectedLocationScenarioReference on this object and use its locationSimulator, so this
 * object holds the shared state for the whole group. Once the process ends, the button is hidden
 * and any open popup is cancelled.
 */
package com.jetbrains.cidr.execution.simulator.location.actions

import com.intellij.execution.process.ProcessHandler
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.DefaultActionGroup
import com.intellij.openapi.actionSystem.Presentation
import com.intellij.openapi.actionSystem.ToggleAction
import com.intellij.openapi.project.DumbAware
import com.intellij.openapi.ui.popup.JBPopupFactory
import com.intellij.openapi.ui.popup.ListPopup
import com.jetbrains.cidr.AppCodeBundle
import com.jetbrains.cidr.execution.AppCodeRunConfiguration
import com.jetbrains.cidr.execution.simulator.location.LocationScenarioReference
import com.jetbrains.cidr.execution.simulator.location.LocationScenarioUtil
import com.jetbrains.cidr.execution.simulator.location.LocationSimulator
import icons.AppcodeIcons

class SelectSimulateLocationAction(
  val processHandler: ProcessHandler,
  val runConfiguration: AppCodeRunConfiguration,
  val locationSimulator: LocationSimulator
) : ToggleAction(AppCodeBundle.message("run.locationSimulation.simulateLocation"),
                 AppCodeBundle.message("run.locationSimulation.simulateLocationDescription"),
                 AppcodeIcons.Location), DumbAware {
  private val myDontSimulateLocationAction: SimulateLocationAction
  private val mySimulateCustomLocationAction: SimulateCustomLocationAction
  /**
   * The run configuration's stored reference is used only if it still validates for the project; a
   * missing or invalid one falls back to NONE, which makes isSelected false.
   */
  var lastSelectedLocationScenarioReference: LocationScenarioReference = runConfiguration.locationScenarioReference
    ?.takeIf { LocationScenarioUtil.isLocationScenarioValid(it, runConfiguration.project) }
    ?: LocationScenarioReference.NONE_LOCATION_REFERENCE

  /**
   * Only the most recent popup is tracked, so that updatePresentation can close it after the
   * process terminates.
   */
  private var myLastShownPopup: ListPopup? = null

  init {
    // Created once and reused in every popup; SimulateLocationAction treats the NONE reference as
    // "stop simulating".
    myDontSimulateLocationAction = SimulateLocationAction(LocationScenarioReference.NONE_LOCATION_REFERENCE, this, runConfiguration.project)
    // Created once, so the coordinates accepted in its dialog survive across popups and prefill
    // the next dialog.
    mySimulateCustomLocationAction = SimulateCustomLocationAction(this)
  }


  override fun update(e: AnActionEvent) {
    super.update(e)
    updatePresentation(e.presentation)
  }

  /**
   * The last choice is kept after termination, but the button then reads as unselected because the
   * process check fails.
   */
  override fun isSelected(e: AnActionEvent): Boolean {
    return lastSelectedLocationScenarioReference != LocationScenarioReference.NONE_LOCATION_REFERENCE
           && !processHandler.isProcessTerminated
  }

  /**
   * The requested state is ignored: a click always opens the popup, and the selection changes only
   * when a child entry runs.
   */
  override fun setSelected(e: AnActionEvent, state: Boolean) {
    updatePresentation(e.presentation)
    val popup: ListPopup = JBPopupFactory.getInstance().createActionGroupPopup(
      AppCodeBundle.message("run.locationSimulation.simulateLocation"),
      object : DefaultActionGroup() {
        init {
          add(myDontSimulateLocationAction)
          addSeparator()
          // Entry order is: none, GPX scenarios, the extra current choice, the defaults, then
          // custom, with separators between the groups.
          val gpxLocationScenarioReferences = LocationScenarioReference.getGpxLocationScenarioReferences(runConfiguration)
          for (locationScenarioReference in gpxLocationScenarioReferences) {
            addAction(locationScenarioReference)
          }
          val selectedLocationScenarioReference = lastSelectedLocationScenarioReference
          // A previously chosen scenario that still validates and has no entry of its own (none,
          // custom, a GPX file or a default) is also added, so the current choice stays visible in the popup.
          if (selectedLocationScenarioReference.isValid(runConfiguration.project)
              && selectedLocationScenarioReference != LocationScenarioReference.NONE_LOCATION_REFERENCE
              && selectedLocationScenarioReference != LocationScenarioReference.CUSTOM_LOCATION_REFERENCE
              && !gpxLocationScenarioReferences.contains(selectedLocationScenarioReference)
              && !LocationScenarioReference.DEFAULT_REFERENCES.contains(selectedLocationScenarioReference)
          ) {
            addAction(selectedLocationScenarioReference)
          }
          addSeparator()
          for (locationScenarioReference in LocationScenarioReference.DEFAULT_REFERENCES) {
            addAction(locationScenarioReference)
          }
          addSeparator()
          add(mySimulateCustomLocationAction)
        }

        // Scenario entries are new instances in every popup; they hold only their reference and
        // point back to this parent.
        private fun addAction(locationScenarioReference: LocationScenarioReference) {
          add(SimulateLocationAction(locationScenarioReference, this@SelectSimulateLocationAction, runConfiguration.project))
        }
      }, e.dataContext, JBPopupFactory.ActionSelectionAid.SPEEDSEARCH, true
    )
    // The popup is anchored under the component that raised the click, so it opens beneath the
    // toolbar button.
    popup.showUnderneathOf(e.inputEvent.component)
    myLastShownPopup = popup
  }

  /**
   * Runs from both update and setSelected, so the enabled state and the popup cleanup follow the
   * process state on every refresh.
   */
  private fun updatePresentation(presentation: Presentation) {
    val isProcessTerminated = processHandler.isProcessTerminated
    presentation.isEnabledAndVisible = !isProcessTerminated
    presentation.icon = AppcodeIcons.Location
    if (isProcessTerminated) {
      myLastShownPopup?.cancel()
    }
  }
}
