package com.intellij.profiler.clion.perf

import com.intellij.execution.process.ProcessInfo
import com.intellij.profiler.api.XLocalAttachProfiler

/** Profiles a running local process with perf (Linux). */
class PerfAttachProfiler(val process: ProcessInfo) : XLocalAttachProfiler
