package com.intellij.profiler.clion.perf

/**
 * One stack sample read from `perf script`: its frames, innermost first, and the thread it was taken on.
 */
data class PerfSample(val frames: List<PerfFrame>, val threadName: String, val threadId: String)

/**
 * One frame of a sample; the source position is set when `perf script` printed a srcline for it.
 */
class PerfFrame(val function: String, val binary: String, val instructionPointer: String) {
  var mySourceFileLineData: PerfSourceFileLineData? = null
}

/**
 * A source position of a frame; the line is zero-based.
 */
data class PerfSourceFileLineData(val file: String, val line: Int)
