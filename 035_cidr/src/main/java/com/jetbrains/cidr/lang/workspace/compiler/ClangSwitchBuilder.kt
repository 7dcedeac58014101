package com.jetbrains.cidr.lang.workspace.compiler

import com.jetbrains.cidr.lang.toolchains.CidrSwitchBuilder

/**
 * Clang takes GCC's command line.
 */
open class ClangSwitchBuilder(cidrSwitchBuilder: CidrSwitchBuilder) : GCCSwitchBuilder(cidrSwitchBuilder)
