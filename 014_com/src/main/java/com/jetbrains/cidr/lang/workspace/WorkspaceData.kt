/*
 * Holds the workspace client version number, which copies keep, clear resets to zero, and dump
 * prints.
 */
package com.jetbrains.cidr.lang.workspace

internal class WorkspaceData(var clientVersion: Int) {
  fun unmodifiableCopy() = WorkspaceData(clientVersion)
  fun mutableCopy() = WorkspaceData(clientVersion)

  fun clear() {
    clientVersion = 0
  }

  fun dump(out: Appendable) {
    out.append("clientVersion: $clientVersion\n")
  }
}
