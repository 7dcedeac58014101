/*
 * Exception for a command-line parse failure of unknown kind, with a localized message.
 */
package com.jetbrains.cidr.lang.toolchains

import com.jetbrains.cidr.lang.OCBundle

class CidrCommandLineParserUnknownException(cause: Throwable? = null) : CidrCommandLineParserException(OCBundle.message("command.line.parser.unknown.exception"), cause)
