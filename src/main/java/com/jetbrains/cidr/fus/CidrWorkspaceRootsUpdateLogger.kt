/*
 * Turns the timings of one roots update into a single debug log line; the callers pass durations
 * in milliseconds and the number of workspaces.
 */
package com.jetbrains.cidr.fus

import com.intellij.openapi.diagnostic.Logger

/**
 * Records how long the project roots update took.
 */
object CidrWorkspaceRootsUpdateLogger {
  private val LOG = Logger.getInstance(CidrWorkspaceRootsUpdateLogger::class.java)

  @JvmStatic
  fun logRootsUpdated(collectMs: Long, writeActionMs: Long, totalMs: Long, workspaces: Int) {
    LOG.debug("Roots updated: collected in $collectMs ms, write action $writeActionMs ms, total $totalMs ms, workspaces $workspaces")
  }
}
