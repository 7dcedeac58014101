package com.intellij.profiler.clion.dtrace

import com.intellij.execution.process.ProcessInfo
import com.intellij.profiler.api.XLocalAttachProfiler

/** Profiles a running local process with DTrace (macOS). */
class DTraceAttachProfiler(val process: ProcessInfo) : XLocalAttachProfiler
