/*
 * Tracer that ignores every call, so while tracing is stopped nothing is recorded or written.
 */
package com.jetbrains.cidr.lang.util.events.impl

import com.jetbrains.cidr.lang.util.events.CidrEventTracer
import java.io.Writer

internal class NoopEventTracer : CidrEventTracer {
  override fun begin(eventCategory: String, eventName: String, details: Any?) {}

  override fun end() {}

  override fun write(out: Writer) {}
}
