/*
 * One popup entry bound to a single scenario reference. The NONE reference selects itself and
 * stops simulation. Any other reference is turned into a scenario by LocationScenarioUtil.create,
 * and the result is sent to the simulator.
 */
package com.jetbrains.cidr.execution.simulator.location.actions

import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.project.Project
import com.jetbrains.cidr.execution.simulator.location.LocationScenarioReference
import com.jetbrains.cidr.execution.simulator.location.LocationScenarioUtil

class SimulateLocationAction(locationScenarioReference: LocationScenarioReference,
                             parentAction: SelectSimulateLocationAction,
                             private val myProject: Project) : SimulateLocationActionBase(locationScenarioReference, parentAction) {
  override fun setSelected(e: AnActionEvent, state: Boolean) {
    if (myLocationScenarioReference == LocationScenarioReference.NONE_LOCATION_REFERENCE) {
      changeSelectedState(true)
      myLocationSimulator.stopLocationSimulation()
    }
    else {
      // When create returns null, changeSelectedState(false) resets the parent's choice to NONE
      // and simulation stops, so the none entry becomes the selected one.
      val scenario = LocationScenarioUtil.create(myLocationScenarioReference, myProject, true)
      changeSelectedState(scenario != null)
      if (scenario != null) {
        myLocationSimulator.simulateLocationScenario(scenario)
      }
      else {
        myLocationSimulator.stopLocationSimulation()
      }
    }
  }
}
