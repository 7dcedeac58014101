package com.jetbrains.cidr.cpp.makefile.project.resolver.analysis.makeOutput

import com.jetbrains.cidr.cpp.io.asPathFactory
import com.jetbrains.cidr.cpp.io.getPathOrNull
import com.jetbrains.cidr.cpp.makefile.util.command.MkParsedArg
import com.jetbrains.cidr.cpp.makefile.util.command.MkRawCommand
import com.jetbrains.cidr.cpp.makefile.util.command.toParsedArgs
import com.jetbrains.cidr.lang.toolchains.CidrToolEnvironment
import com.jetbrains.cidr.lang.workspace.compiler.UnknownCompilerKind

/**
 * Determines whether a given argument corresponds to a known compiler invocation according to [compilerResolver].
 */
internal fun MkCompilerResolutionCapable.isCompilerInvocation(command: MkRawCommand, environment: CidrToolEnvironment): Boolean =
  isCompilerInvocation(command.toParsedArgs(flagsFormat), environment)

/**
 * Determines whether the given arguments correspond to a known compiler invocation according to [compilerResolver].
 */
internal fun MkCompilerResolutionCapable.isCompilerInvocation(args: List<MkParsedArg>, environment: CidrToolEnvironment): Boolean {
  // Throws on an empty list; callers must pass at least one argument.
  val firstArg = args[0].value; return environment.asPathFactory().getPathOrNull(firstArg)?.let { compilerExecutable ->
    // If the first argument is a known compiler executable, consider `args` to be a compiler invocation unless they specify
    // only the compiler itself.
    args.size > 1 && compilerResolver(compilerExecutable, environment) != UnknownCompilerKind
  } ?: false
}
