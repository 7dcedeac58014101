package com.jetbrains.cidr.execution.build.runners

import com.intellij.openapi.diagnostic.Logger

/** The log of the build task runners of this package. */
internal val LOG: Logger = Logger.getInstance("#com.jetbrains.cidr.execution.build.runners")
