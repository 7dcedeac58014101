/*
 * Reports one application-level usage metric with the installed Xcode version and build string
 * under the group appcode.xcode.
 */
package com.jetbrains.cidr.statistics

import com.intellij.internal.statistic.beans.MetricEvent
import com.intellij.internal.statistic.beans.newMetric
import com.intellij.internal.statistic.eventLog.FeatureUsageData
import com.intellij.internal.statistic.service.fus.collectors.ApplicationUsagesCollector
import com.jetbrains.cidr.xcode.Xcode
import java.util.regex.Pattern

class OCXcodeUsageCollector : ApplicationUsagesCollector() {
  /**
   * Matches strings such as 12A7209 or 11C29b: one or two digits, a capital letter, digits, and an
   * optional lowercase letter.
   */
  private val PRODUCT_BUILD_VERSION_PATTERN = Pattern.compile("\\d{1,2}[A-Z]\\d+[a-z]?")

  override fun getVersion() = 2

  override fun getGroupId(): String {
    return "appcode.xcode"
  }

  override fun getMetrics(): Set<MetricEvent> {
    val version = Xcode.getVersion()
    // A build string that does not fully match the pattern is sent as unknown.
    val build = with(Xcode.getBuildVersionString()) { takeIf { PRODUCT_BUILD_VERSION_PATTERN.matcher(it).matches() } ?: "unknown" }
    return setOf(newMetric("xcode", FeatureUsageData()
      .addData("version", version.toCompactString())
      .addData("build", build)
    ))
  }
}
