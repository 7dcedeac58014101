// Stand-in for the host platform's telemetry API (Scope, PlatformMetrics, IJTracer, TelemetryManager): named scopes and tracers that record nothing.
package com.intellij.platform.diagnostic.telemetry

data class Scope(val name: String, val parent: Scope? = null)

val PlatformMetrics: Scope = Scope("platform.metrics")

interface IJTracer {
  val scope: Scope

  /** Spans of the no-op tracer: they record nothing. */
  fun spanBuilder(spanName: String): io.opentelemetry.api.trace.SpanBuilder =
    io.opentelemetry.api.OpenTelemetry.noop().getTracer(scope.name).spanBuilder(spanName)
}

interface TelemetryManager {
  fun getTracer(scope: Scope): IJTracer

  companion object {
    private val instance: TelemetryManager = object : TelemetryManager {
      override fun getTracer(scope: Scope): IJTracer = object : IJTracer {
        override val scope: Scope = scope
      }
    }

    @JvmStatic
    fun getInstance(): TelemetryManager = instance
  }
}
