/*
 * Reports the Swift compiler version as a single application-wide "version" metric. The version is
 * sent in compact form. When the settings return their unknown-version sentinel, the literal
 * "Unknown" is sent instead.
 */
package com.jetbrains.swift.swiftpm.statistics

import com.intellij.internal.statistic.beans.MetricEvent
import com.intellij.internal.statistic.beans.newMetric
import com.intellij.internal.statistic.service.fus.collectors.ApplicationUsagesCollector
import com.intellij.openapi.util.Version
import com.jetbrains.swift.SwiftCompilerSettings

class SwiftPackageManagerToolchainVersionUsageCollector : ApplicationUsagesCollector() {
  override fun getVersion() = 2
  override fun getGroupId() = "oc.swiftpm.toolchain"

  override fun getMetrics(): Set<MetricEvent> {
    val version = SwiftCompilerSettings.getCompilerVersion().let {
      if (it == SwiftCompilerSettings.SWIFT_UNKNOWN_VERSION) "Unknown" else it.toCompactString()
    }
    return setOf(newMetric("version", version))
  }
}
