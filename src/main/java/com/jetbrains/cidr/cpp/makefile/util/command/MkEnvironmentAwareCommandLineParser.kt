/*
 * Picks a command-line parser from the current C++ environment: MinGW environments use
 * MkMinGwCommandLineParser, and all others use the default parser with that environment's flag
 * format. The companion extensions wrap an environment or environment-aware object as a parser.
 */
package com.jetbrains.cidr.cpp.makefile.util.command

import com.jetbrains.cidr.cpp.makefile.io.MkEnvironmentAware
import com.jetbrains.cidr.cpp.toolchains.CPPCompilerSwitchesUtil
import com.jetbrains.cidr.cpp.toolchains.CPPEnvironment

internal interface MkEnvironmentAwareCommandLineParser : MkEnvironmentAware, MkCommandLineParser {
    /**
     * The parser is chosen on every call, so it reflects the environment at call time.
     */
    override fun MkRawCommand.toParsedArgs(): MkParsedArgsEx = with(
        if (environment.isMinGW()) MkMinGwCommandLineParser
        else MkDefaultCommandLineParser(CPPCompilerSwitchesUtil.getFlagsFormat(environment))
    ) {
        toParsedArgs()
    }

    companion object {
        /**
         * Builds an anonymous parser bound to this environment; each call creates a new instance.
         */
        fun CPPEnvironment.asCommandLineParser(): MkCommandLineParser = object : MkEnvironmentAwareCommandLineParser {
            override val environment: CPPEnvironment = this@asCommandLineParser
        }

        fun MkEnvironmentAware.asCommandLineParser(): MkCommandLineParser = environment.asCommandLineParser()
    }
}
