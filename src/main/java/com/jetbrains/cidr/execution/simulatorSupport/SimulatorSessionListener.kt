/*
 * Callbacks for when a simulator session starts, with its process id, and when it ends.
 */
package com.jetbrains.cidr.execution.simulatorSupport

interface SimulatorSessionListener {

  fun didStart(pid: Long)
  fun didEnd()

}
