// Stand-in for the host platform's span helpers: run an operation inside a started span and end it afterwards.
package com.intellij.platform.diagnostic.telemetry.helpers

import io.opentelemetry.api.trace.Span
import io.opentelemetry.api.trace.SpanBuilder

inline fun <T> SpanBuilder.use(operation: (Span) -> T): T {
  val span = startSpan()
  try {
    return operation(span)
  }
  finally {
    span.end()
  }
}
