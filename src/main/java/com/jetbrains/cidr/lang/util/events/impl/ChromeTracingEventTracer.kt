/*
 * Forwards every tracer call to a swappable implementation. startTracing installs a fresh
 * in-memory recorder, and stopTracing installs a no-op one. Either swap drops events that were
 * recorded but not yet written. The field is volatile so other threads see a swap.
 */
package com.jetbrains.cidr.lang.util.events.impl

import com.jetbrains.cidr.lang.util.events.CidrEventTracer
import java.io.Writer

class ChromeTracingEventTracer : CidrEventTracer {
  @Volatile var impl: CidrEventTracer = createDefaultTracer()

  override fun begin(eventCategory: String, eventName: String, details: Any?) = impl.begin(eventCategory, eventName, details)

  override fun end() = impl.end()

  override fun write(out: Writer) = impl.write(out)

  fun startTracing() {
    impl = ArrayListBackedEventTracer()
  }

  fun stopTracing() {
    impl = NoopEventTracer()
  }
}
