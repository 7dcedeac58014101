package com.jetbrains.cidr.cpp.toolchains

/**
 * The build tool and compilers a toolchain finds on its own when the settings leave them empty.
 */
data class DevEnvironment(val make: String?, val cCompiler: String?, val cxxCompiler: String?)

val EMPTY_DEV_ENVIRONMENT: DevEnvironment = DevEnvironment(null, null, null)
