/*
 * Plays a list of locations onto a target. A single point is set once, while longer lists are
 * replayed by a daemon timer, one point per SIMULATION_INTERVAL_MILLIS, through the subclass's
 * simulateLocation. Starting a scenario or stopping first cancels the task in progress, so a new
 * scenario replaces the old one. The companion picks a simulator or device subclass from the build
 * destination.
 */
package com.jetbrains.cidr.execution.simulator.location

import com.jetbrains.cidr.execution.BuildDestination
import com.jetbrains.cidr.execution.deviceSupport.AMDevice
import java.util.Timer
import java.util.TimerTask

abstract class LocationSimulator {

  private val myTimer: Timer = Timer("Location simulation timer", true)
  private var myCurrentTimerTask: TimerTask? = null

  fun simulateLocationScenario(locations: List<Location>) {
    removeCurrentLocationSimulationTask()
    if (locations.size == 1) {
      simulateLocation(locations.first())
    } else {
      scheduleTimedSimulatorLocationUpdate(locations)
    }
  }

  protected abstract fun simulateLocation(location: Location)

  fun stopLocationSimulation() {
    removeCurrentLocationSimulationTask()
    doStopLocationSimulation()
  }

  protected abstract fun doStopLocationSimulation()

  private fun removeCurrentLocationSimulationTask() {
    myCurrentTimerTask?.cancel()
    myTimer.purge()
  }

  /**
   * Ticks start at 0 ms. With three points they are sent at 0, 1000 and 2000 ms, and the fourth
   * tick cancels the task. An empty list also takes this path and cancels on its first tick. These
   * calls run on the timer thread.
   */
  private fun scheduleTimedSimulatorLocationUpdate(locations: List<Location>) {
    myCurrentTimerTask = object : TimerTask() {
      private var myLastLocationIndex = 0

      override fun run() {
        if (myLastLocationIndex < locations.size) {
          simulateLocation(locations[myLastLocationIndex])
          myLastLocationIndex++
        } else {
          cancel()
        }
      }
    }

    myTimer.schedule(
      myCurrentTimerTask,
      0,
      SIMULATION_INTERVAL_MILLIS
    )
  }

  companion object {
    const val SIMULATION_INTERVAL_MILLIS = 1000L

    fun getInstance(buildDestination: BuildDestination): LocationSimulator? = when {
      // Simulator platforms are checked before isDevice; any other destination gets null.
      buildDestination.sdk.platformType.isSimulator -> getInstanceForSimulator(buildDestination)
      buildDestination.isDevice -> {
        val deviceSafe = buildDestination.deviceSafe
        getInstanceForDevice(deviceSafe)
      }
      else -> null
    }

    @JvmStatic
    fun getInstanceForSimulator(buildDestination: BuildDestination): SimulatorLocationSimulator? =
      buildDestination.simulator?.udid?.let {
        SimulatorLocationSimulator.getInstance(it)
      }

    @JvmStatic
    fun getInstanceForDevice(device: AMDevice): DeviceLocationSimulator {
      return DeviceLocationSimulator.getInstance(device)
    }
  }
}
