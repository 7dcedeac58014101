// Stand-in for the host profiler's CollapsedProfilerDumpWriter: what a call tree is saved with, one stack a line.
package com.intellij.profiler.api

import com.intellij.profiler.DummyCallTreeBuilder
import com.intellij.profiler.model.ThreadInfo

class CollapsedProfilerDumpWriter<T, TI : ThreadInfo>(
  val builder: DummyCallTreeBuilder<T>,
  val processName: String,
  val timestamp: Long,
  val elementName: (T) -> String,
  val threadName: (TI) -> String
)
