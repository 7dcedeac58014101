/*
 * Simulates a location on one simulator, identified by its UDID, by posting a distributed
 * notification through the Objective-C Foundation bridge. Setting a location and stopping both go
 * through one method; stopping sends only the device list, without coordinates. Instances are
 * cached per UDID in the companion map, so repeated lookups for one UDID return the same object.
 */
package com.jetbrains.cidr.execution.simulator.location

import com.intellij.ui.mac.foundation.Foundation
import com.intellij.ui.mac.foundation.ID
import com.jetbrains.cidr.lang.OCLog

class SimulatorLocationSimulator private constructor(private val simulatorUDID: String) : LocationSimulator() {

  override fun simulateLocation(location : Location) = sendLocationUpdateNotification(location)

  override fun doStopLocationSimulation() = sendLocationUpdateNotification(null)

  /**
   * Keys and values are kept in matching order in two lists that become the userInfo dictionary.
   * The device array is always present; coordinates are added only for a non-null location.
   */
  private fun sendLocationUpdateNotification(location: Location?) {
    val pool = Foundation.NSAutoreleasePool()
    try {
      val keys: MutableList<String> = ArrayList()
      val values: MutableList<ID> = ArrayList()
      keys.add("simulateLocationDevices")
      // ID.NIL ends the variadic argument list, so the array holds a single element, the UDID.
      val devicesArray = Foundation.invokeVarArg("NSArray", "arrayWithObjects:", Foundation.nsString(simulatorUDID), ID.NIL)
      values.add(devicesArray)
      if (location != null) {
        keys.add("simulateLocationLatitude")
        values.add(createNSNumber(location.latitude))
        keys.add("simulateLocationLongitude")
        values.add(createNSNumber(location.longitude))
      }

      val dict = Foundation.createDict(keys.toTypedArray(), values.toTypedArray())
      val notificationCenter = Foundation.invoke("NSDistributedNotificationCenter", "defaultCenter")
      Foundation.invoke(notificationCenter, "postNotificationName:object:userInfo:",
                        Foundation.nsString(IPHONE_SIMULATOR_NOTIFICATION_KEY), ID.NIL, dict)
    }
    catch (e: Exception) {
      // Failures are logged, not rethrown, so callers see no exception.
      OCLog.LOG.error("Something went wrong during location simulation", e)
    }
    finally {
      // Draining in finally releases autoreleased objects even when posting fails.
      pool.drain()
    }
  }

  private fun createNSNumber(value: Double): ID {
    return Foundation.safeInvoke("NSNumber", "numberWithDouble:", value)
  }

  companion object {

    private const val IPHONE_SIMULATOR_NOTIFICATION_KEY = "com.apple.iphonesimulator.simulateLocation"

    /**
     * Entries are keyed by UDID and are never removed in this class.
     */
    private val instances = mutableMapOf<String, SimulatorLocationSimulator>()

    fun getInstance(simulatorUDID: String)
      = instances.computeIfAbsent(simulatorUDID) { SimulatorLocationSimulator(simulatorUDID) }
  }
}
