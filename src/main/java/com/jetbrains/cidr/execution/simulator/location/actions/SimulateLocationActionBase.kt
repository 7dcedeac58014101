/*
 * A shared base for popup entries: each entry is a toggle bound to one scenario reference, with no
 * state of its own. Selection lives only in the parent's lastSelectedLocationScenarioReference, so
 * the entries whose reference equals it show as checked.
 */
package com.jetbrains.cidr.execution.simulator.location.actions

import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.ToggleAction
import com.intellij.openapi.project.DumbAware
import com.jetbrains.cidr.execution.simulator.location.LocationScenarioReference
import com.jetbrains.cidr.execution.simulator.location.LocationSimulator

abstract class SimulateLocationActionBase(protected val myLocationScenarioReference: LocationScenarioReference,
                                          private val myParentAction: SelectSimulateLocationAction)
  : ToggleAction(),
    DumbAware {
  /**
   * Taken from the parent at construction, so every entry drives the same simulator.
   */
  protected val myLocationSimulator: LocationSimulator = myParentAction.locationSimulator

  override fun isSelected(e: AnActionEvent): Boolean {
    return myParentAction.lastSelectedLocationScenarioReference == myLocationScenarioReference
  }

  /**
   * Passing false resets the parent to NONE rather than keeping the previous choice.
   */
  protected fun changeSelectedState(state: Boolean) {
    myParentAction.lastSelectedLocationScenarioReference =
      if (state) myLocationScenarioReference
      else LocationScenarioReference.NONE_LOCATION_REFERENCE
  }

  init {
    // The label is set once; false stops mnemonic characters in the text from being interpreted.
    templatePresentation.setText(myLocationScenarioReference.getPresentableText(LocationScenarioReference.PresentationType.DEBUGGER_ACTION), false)
  }
}
