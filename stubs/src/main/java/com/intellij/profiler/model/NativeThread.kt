// Stand-in for the host profiler's NativeThread: a thread of a profiled native process.
package com.intellij.profiler.model

data class NativeThread(val id: String, val name: String)
