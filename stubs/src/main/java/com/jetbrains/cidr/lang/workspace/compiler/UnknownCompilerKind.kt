// Stand-in for the C/C++ language engine's UnknownCompilerKind: the kind of a compiler that was not recognized.
package com.jetbrains.cidr.lang.workspace.compiler

object UnknownCompilerKind : OCCompilerKind {
  private fun readResolve(): Any = UnknownCompilerKind

  override fun getId(): OCCompilerId = OCCompilerId("Unknown")
}
