// Stand-in for the host platform's metric factory functions (newCounterMetric, newMetric).
@file:JvmName("MetricEventFactoryKt")

package com.intellij.internal.statistic.beans

import com.intellij.internal.statistic.eventLog.FeatureUsageData

/** A metric of the given count, kept with the event's other fields under "count". */
fun newCounterMetric(eventId: String, count: Int, data: FeatureUsageData? = null): MetricEvent =
  MetricEvent(eventId, (data ?: FeatureUsageData()).addData("count", count))

/** A metric of one value, kept under "value". */
fun newMetric(eventId: String, value: Int): MetricEvent = MetricEvent(eventId, FeatureUsageData().addData("value", value))

/** A metric with the given fields. */
fun newMetric(eventId: String, data: FeatureUsageData? = null): MetricEvent = MetricEvent(eventId, data ?: FeatureUsageData())

/** A metric of one text value, kept under "value". */
fun newMetric(eventId: String, value: String?): MetricEvent = MetricEvent(eventId, FeatureUsageData().addData("value", value ?: "unknown"))
