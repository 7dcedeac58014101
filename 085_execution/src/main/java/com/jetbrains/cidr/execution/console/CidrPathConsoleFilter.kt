/*
 * Holds a file-private logger keyed to the CidrPathConsoleFilter class.
 */
package com.jetbrains.cidr.execution.console

import com.intellij.openapi.diagnostic.Logger

private val LOG = Logger.getInstance(CidrPathConsoleFilter::class.java)
