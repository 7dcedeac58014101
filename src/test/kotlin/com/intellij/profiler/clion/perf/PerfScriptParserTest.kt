package com.intellij.profiler.clion.perf

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test

class PerfScriptParserTest {
  private fun parse(text: String): List<PerfSample> {
    val samples = mutableListOf<PerfSample>()
    val parser = PerfScriptParser { samples.add(it) }
    parser.consume(text)
    parser.finish()
    return samples
  }

  @Test
  fun samplesWithFramesAndSourceLines() {
    val samples = parse(
      "main 4242\n" +
      "\t    55d0c0ffee12 compute(int) (/tmp/app)\n" +
      "  /src/app.cpp:12\n" +
      "\t    7f0000001234 __libc_start_main (/usr/lib/libc.so.6)\n" +
      "  ??:0\n" +
      "\n" +
      "worker 4243\n" +
      "\t    55d0c0ffee99 loop (/tmp/app)\n")
    assertEquals(2, samples.size)
    val first = samples[0]
    assertEquals("main", first.threadName)
    assertEquals("4242", first.threadId)
    assertEquals(listOf("compute(int)", "__libc_start_main"), first.frames.map { it.function })
    assertEquals("/tmp/app", first.frames[0].binary)
    assertEquals("55d0c0ffee12", first.frames[0].instructionPointer)
    // perf's line 12 is kept zero-based; "??" files carry no position
    assertEquals(PerfSourceFileLineData("/src/app.cpp", 11), first.frames[0].mySourceFileLineData)
    assertNull(first.frames[1].mySourceFileLineData)
    // the last sample has no blank line after it and is emitted by finish()
    assertEquals("worker", samples[1].threadName)
    assertEquals(listOf("loop"), samples[1].frames.map { it.function })
  }

  @Test
  fun headerWithOneTokenAndUnrecognizedLines() {
    val samples = parse(
      "4300\n" +
      "  1000 f (/bin/x)\n" +
      "this is not a perf line\n" +
      "t 4301\n" +
      "  2000 g (/bin/x)\n")
    // a one-token header gives an empty thread name; the unrecognized line drops the pending sample
    assertEquals(1, samples.size)
    assertEquals("t", samples[0].threadName)
    assertEquals(listOf("g"), samples[0].frames.map { it.function })
  }

  @Test
  fun framesLeftWithoutAThreadAtTheEndAreDropped() {
    val samples = parse(
      "t 4301\n" +
      "  2000 g (/bin/x)\n" +
      "u 4302\n" +
      "  3000 h (/bin/x)\n" +
      "my worker thread 4303\n" +
      "  4000 k (/bin/x)\n")
    // the multi-token header is not recognized, so the frames after it have no thread and are not emitted
    assertEquals(listOf("t"), samples.map { it.threadName })
  }
}
