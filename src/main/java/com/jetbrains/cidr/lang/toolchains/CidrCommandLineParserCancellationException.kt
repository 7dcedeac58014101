/*
 * Exception for a cancelled command-line parse, carrying a localized message and an optional
 * cause.
 */
package com.jetbrains.cidr.lang.toolchains

import com.jetbrains.cidr.lang.OCBundle

class CidrCommandLineParserCancellationException(cause: Throwable? = null) : CidrCommandLineParserException(OCBundle.message("command.line.parser.cancellation.exception"), cause)
