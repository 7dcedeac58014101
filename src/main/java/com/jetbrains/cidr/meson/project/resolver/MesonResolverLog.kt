package com.jetbrains.cidr.meson.project.resolver

import com.intellij.openapi.diagnostic.Logger

/**
 * The log of a Meson project reload.
 */
internal val LOG = Logger.getInstance("#com.jetbrains.cidr.meson.project.resolver")
