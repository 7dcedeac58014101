package com.intellij.clion.profiling.googletrace.toolwindow

import com.intellij.clion.profiling.eventtrace.toolwindow.EventTraceToolWindowUi.EventTraceFileContainer

/** A profile asks for a trace, but its output path can't be made into a path (a macro in it does not expand). */
object InvalidPathEventTraceFile : EventTraceFileContainer

/** A profile asks for a trace without saying where CMake is to write it. */
object OutputProfileOptionNotFoundEventTraceFile : EventTraceFileContainer
