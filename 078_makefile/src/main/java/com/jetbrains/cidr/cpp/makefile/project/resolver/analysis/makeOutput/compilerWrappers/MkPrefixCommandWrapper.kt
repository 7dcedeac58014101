/*
 * Matches a command-line argument when its whole text, after surrounding whitespace is trimmed,
 * fits a regular expression. The other constructor settings pass unchanged to MkCommandWrapper.
 */
package com.jetbrains.cidr.cpp.makefile.project.resolver.analysis.makeOutput.compilerWrappers

import com.jetbrains.cidr.cpp.makefile.util.command.MkParsedArg

class MkPrefixCommandWrapper(
  private val prefixRegex: Regex,
  switchesWithArgument: List<Char> = emptyList(),
  nonOptionArguments: List<MkParsedArg> = emptyList(),
  supportsEnvironmentVariables: Boolean = false
) : MkCommandWrapper(switchesWithArgument = switchesWithArgument,
                               nonOptionArguments = nonOptionArguments,
                               supportsEnvironmentVariables = supportsEnvironmentVariables) {
  override fun toString(): String = prefixRegex.toString()
  override fun match(arg: MkParsedArg, wrapperPreprocessor: MkCommandWrapperSupport): Boolean {
    val trimmedArg = arg.value.trim()
    // matches requires the entire trimmed text to fit, so the regex "ccache" does not match
    // "ccache2".
    return prefixRegex.matches(trimmedArg)
  }
}
