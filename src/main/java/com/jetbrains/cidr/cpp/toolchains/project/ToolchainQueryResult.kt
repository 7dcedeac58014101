/*
 * Wraps the toolchain name a provider reports, which may itself be null.
 */
package com.jetbrains.cidr.cpp.toolchains.project

data class ToolchainQueryResult(val toolchainName: String?)
