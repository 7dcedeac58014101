package com.jetbrains.cidr.execution.coverage

import com.intellij.openapi.diagnostic.Logger

/**
 * The log all coverage classes write to.
 */
val cidrCoverageLog: Logger = Logger.getInstance("#com.jetbrains.cidr.execution.coverage")
