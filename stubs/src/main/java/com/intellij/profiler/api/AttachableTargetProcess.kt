// Stand-in for the host profiler's AttachableTargetProcess: a process a profiler can attach to.
package com.intellij.profiler.api

interface AttachableTargetProcess {
  val pid: Int
  val prettyHumanReadableNameWithoutPid: String

  val fullName: String
    get() = "$prettyHumanReadableNameWithoutPid ($pid)"
}
