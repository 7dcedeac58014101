package com.jetbrains.cidr.lang.workspace.compiler

import com.jetbrains.cidr.lang.toolchains.CidrCompilerSwitches

/**
 * A compiler that can drop given options (and the values they take) from its switches.
 */
interface OCOptionsFilteringCapable {
  fun filterOptions(switches: CidrCompilerSwitches, skipOptions: MutableSet<String>): CidrCompilerSwitches
}
