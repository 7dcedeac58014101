/*
 * Writable parser state: adds compilation commands via `+=`, lets the counts be set, and carries
 * the compiler resolution settings.
 */
package com.jetbrains.cidr.cpp.makefile.project.resolver.analysis.makeOutput

internal interface MkMutableParserState : MkMakeOutputParserState, MkCompilerResolutionCapable {

  operator fun plusAssign(compilationCommand: MkCompilerInvocation)

  override var makeServiceMessages: Int

  override var makeInvocations: Int

  override var directoryChanges: Int
}
