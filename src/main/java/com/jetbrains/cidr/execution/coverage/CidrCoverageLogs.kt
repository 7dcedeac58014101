/*
 * Gives callers a function returning the shared coverage log.
 */
package com.jetbrains.cidr.execution.coverage

import com.intellij.openapi.diagnostic.Logger

fun getCidrCoverageLog(): Logger = cidrCoverageLog
