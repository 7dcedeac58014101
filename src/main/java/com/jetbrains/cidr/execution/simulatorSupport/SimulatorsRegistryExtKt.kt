/*
 * Report whether any simulator configuration, or any runtime, lists the given device family among
 * its supported ones; an empty list yields false.
 */
@file:JvmName("SimulatorsRegistryExtKt")

package com.jetbrains.cidr.execution.simulatorSupport

fun SimulatorsRegistry.hasSupportedSimulators(deviceFamily: Int): Boolean {
  return configurations.any { deviceFamily in it.supportedDeviceFamilies }
}

fun SimulatorsRegistry.hasSupportedSimulatorRuntime(deviceFamily: Int): Boolean {
  return runtimes.any { deviceFamily in it.supportedDeviceFamilies }
}
