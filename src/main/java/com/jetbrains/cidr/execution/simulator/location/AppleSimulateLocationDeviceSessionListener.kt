/*
 * Runs a fixed location scenario for the lifetime of an Apple device session, stopping simulation
 * when the session ends.
 */
package com.jetbrains.cidr.execution.simulator.location

import com.jetbrains.cidr.execution.deviceSupport.AMDevice
import com.jetbrains.cidr.execution.deviceSupport.AppleDeviceSessionListener

/**
 * Simulates user's GPS location on iOS device using [locationScenario] list of coordinates.
 */
class AppleSimulateLocationDeviceSessionListener(
  private val locationScenario: List<Location>,
  private val locationSimulator: LocationSimulator
) : AppleDeviceSessionListener {

  /**
   * The target device and pid are ignored; the simulator chosen at construction is used.
   */
  override fun didStart(target: AMDevice, pid: Long) {
    locationSimulator.simulateLocationScenario(locationScenario)
  }

  override fun didEnd() {
    locationSimulator.stopLocationSimulation()
  }
}
