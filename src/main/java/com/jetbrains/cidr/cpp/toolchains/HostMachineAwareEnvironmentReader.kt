/*
 * Readers are equal when they have the same concrete class and an equal host machine, and hash
 * only the host.
 */
package com.jetbrains.cidr.cpp.toolchains

import com.jetbrains.cidr.system.HostMachine

abstract class HostMachineAwareEnvironmentReader(val hostMachine: HostMachine) : EnvironmentReader {
  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    // An exact class match keeps different subclasses on the same host unequal, and rejects null.
    if (javaClass != other?.javaClass) return false
    return hostMachine == (other as HostMachineAwareEnvironmentReader).hostMachine
  }

  override fun hashCode(): Int {
    return hostMachine.hashCode()
  }
}
