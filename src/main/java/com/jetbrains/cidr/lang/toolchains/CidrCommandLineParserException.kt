package com.jetbrains.cidr.lang.toolchains

/**
 * A compiler command line that could not be parsed; the subclasses tell why.
 */
open class CidrCommandLineParserException(message: String, cause: Throwable? = null) : Exception(message, cause)
