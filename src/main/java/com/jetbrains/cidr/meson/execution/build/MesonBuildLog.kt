package com.jetbrains.cidr.meson.execution.build

import com.intellij.openapi.diagnostic.Logger

/** The log of the Meson build task runners. */
internal val LOG: Logger = Logger.getInstance("#com.jetbrains.cidr.meson.execution.build")
