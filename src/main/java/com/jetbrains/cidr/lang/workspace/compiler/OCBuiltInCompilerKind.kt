package com.jetbrains.cidr.lang.workspace.compiler

/**
 * A compiler kind known to the product itself; each one is a singleton object shown by its display
 * name.
 */
abstract class OCBuiltInCompilerKind : OCCompilerKind {
  override fun toString(): String = displayName
}
