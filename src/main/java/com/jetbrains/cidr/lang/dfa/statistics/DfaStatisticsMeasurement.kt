package com.jetbrains.cidr.lang.dfa.statistics

import com.intellij.openapi.vfs.VirtualFile
import com.intellij.rml.dfa.utils.measurements.DfaMeasurementRunner

/**
 * The usage-statistics measurement of one file's analysis: the task limit it ran with, the file,
 * and whether the file's input reported compile errors.
 */
class DfaStatisticsMeasurement(val maxTasksPerTime: Int, val file: VirtualFile) : DfaMeasurementRunner {
  var hasErrors: Boolean = false
}
