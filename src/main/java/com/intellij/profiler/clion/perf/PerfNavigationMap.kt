package com.intellij.profiler.clion.perf

import java.util.concurrent.ConcurrentHashMap

/**
 * Source positions of the functions seen in a perf recording, keyed by binary file name and function
 * name without arguments. It is filled while the call tree is shown, so it is safe to read and write
 * from several threads.
 */
class PerfNavigationMap {
  private val positions = ConcurrentHashMap<Pair<String, String>, PerfSourceFileLineData>()

  fun setNavigationData(binaryName: String, functionName: String, data: PerfSourceFileLineData) {
    positions[binaryName to functionName] = data
  }

  fun getNavigationData(binaryName: String, functionName: String): PerfSourceFileLineData? = positions[binaryName to functionName]
}
