/*
 * Defines the project-model telemetry scope, under platform metrics, and a tracer bound to it.
 */
package com.jetbrains.cidr.lang.workspace

import com.intellij.platform.diagnostic.telemetry.IJTracer
import com.intellij.platform.diagnostic.telemetry.PlatformMetrics
import com.intellij.platform.diagnostic.telemetry.Scope
import com.intellij.platform.diagnostic.telemetry.TelemetryManager

val CidrProjectModel = Scope("cidr.projectModel", PlatformMetrics)

/**
 * Lazy, so the tracer is fetched only on first use.
 */
val TELEMETRY: IJTracer by lazy { TelemetryManager.getInstance().getTracer(CidrProjectModel) }
