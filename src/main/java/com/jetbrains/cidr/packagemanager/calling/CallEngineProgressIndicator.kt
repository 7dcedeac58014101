package com.jetbrains.cidr.packagemanager.calling

import com.intellij.openapi.progress.ProgressIndicator

/**
 * The indicator a background engine task reports to: the task's own indicator.
 */
class CallEngineProgressIndicator(val indicator: ProgressIndicator) : ProgressIndicator by indicator
