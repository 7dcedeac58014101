/*
 * Pairs lists of function or macro declaration arguments and target declaration arguments.
 */
package com.jetbrains.cmake.resolve

import com.jetbrains.cmake.psi.CMakeArgument

internal class CMakeFileDeclarations(
  val functionsAndMacros: List<CMakeArgument>,
  val targets: List<CMakeArgument>
)
