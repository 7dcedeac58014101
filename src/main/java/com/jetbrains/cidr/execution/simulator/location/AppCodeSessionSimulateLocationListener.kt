/*
 * Drives location simulation from a simulator session: on start the whole scenario goes to the
 * simulator, and on end simulation stops.
 */
package com.jetbrains.cidr.execution.simulator.location

import com.jetbrains.cidr.execution.simulatorSupport.SimulatorSessionListener

class AppCodeSessionSimulateLocationListener(
  private val locationScenario: List<Location>,
  private val locationSimulator: LocationSimulator
) : SimulatorSessionListener {

  override fun didStart(pid: Long) {
    locationSimulator.simulateLocationScenario(locationScenario)
  }

  override fun didEnd() {
    locationSimulator.stopLocationSimulation()
  }
}
