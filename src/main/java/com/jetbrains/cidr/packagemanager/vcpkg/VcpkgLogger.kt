package com.jetbrains.cidr.packagemanager.vcpkg

import com.intellij.openapi.diagnostic.Logger

/**
 * The log of the vcpkg package manager.
 */
internal val logger: Logger = Logger.getInstance("#com.jetbrains.cidr.packagemanager.vcpkg")
