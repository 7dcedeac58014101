// Stand-in for the host profiler's threads of a profiled process.
package com.intellij.profiler.model

/** A thread as call trees and dumps name it. */
interface ThreadInfo {
  val name: String
}

data class NativeThread(val id: String, override val name: String) : ThreadInfo
