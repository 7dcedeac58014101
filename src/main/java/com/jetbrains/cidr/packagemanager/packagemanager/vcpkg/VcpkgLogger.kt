package com.jetbrains.cidr.packagemanager.packagemanager.vcpkg

import com.intellij.openapi.diagnostic.Logger

/**
 * The log of the package manager.
 */
fun getLogger(): Logger = Logger.getInstance("#com.jetbrains.cidr.packagemanager")
