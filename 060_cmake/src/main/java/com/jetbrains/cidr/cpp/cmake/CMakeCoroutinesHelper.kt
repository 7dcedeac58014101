/*
 * Provides one shared logger whose category comes from the CMakeCoroutinesHelper class.
 */
package com.jetbrains.cidr.cpp.cmake

import com.intellij.openapi.diagnostic.Logger

/**
 * Public and top-level, so callers use it without any instance.
 */
val LOG = Logger.getInstance(CMakeCoroutinesHelper::class.java)
