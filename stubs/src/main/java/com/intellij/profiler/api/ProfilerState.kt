// Stand-in for the host profiler's states of a profiling session and the data they carry.
package com.intellij.profiler.api

import com.intellij.profiler.DummyCallTreeBuilder
import com.intellij.profiler.ui.NativeCallStackElementRenderer

sealed class ProfilerState

/** The profile could not be read. */
class ProfilerError(val message: String) : ProfilerState()

/** The profile is read; [details] is what else the reader handed on. */
class DataReady(val data: NewCallTreeOnlyProfilerData<*>, val details: Any?) : ProfilerState()

/** A profile that is a call tree only. */
class NewCallTreeOnlyProfilerData<T>(
  val builder: DummyCallTreeBuilder<T>,
  val renderer: NativeCallStackElementRenderer
)
