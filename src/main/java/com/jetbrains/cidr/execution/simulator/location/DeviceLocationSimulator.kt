/*
 * Keeps one location simulator per device and forwards each location's latitude and longitude, and
 * the stop request, to that device.
 */
package com.jetbrains.cidr.execution.simulator.location

import com.jetbrains.cidr.execution.deviceSupport.AMDevice
import java.util.concurrent.ConcurrentHashMap

/**
 * Device location simulator that can simulate a user's location for provided coordinates.
 */
class DeviceLocationSimulator(private val myDevice: AMDevice) : LocationSimulator() {

  companion object {
    /**
     * computeIfAbsent on a ConcurrentHashMap keeps concurrent getInstance calls for one device to
     * a single instance; entries are never removed here.
     */
    private val deviceToServiceMapping = ConcurrentHashMap<AMDevice, DeviceLocationSimulator>()

    fun getInstance(targetDevice: AMDevice): DeviceLocationSimulator {
      return deviceToServiceMapping.computeIfAbsent(targetDevice) { DeviceLocationSimulator(it) }
    }
  }

  override fun simulateLocation(location: Location) {
    myDevice.simulateLocation(location.latitude, location.longitude)
  }

  override fun doStopLocationSimulation() {
    myDevice.stopLocationSimulation()
  }
}
