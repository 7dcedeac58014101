package com.jetbrains.cidr.cpp.compdb.model

import com.jetbrains.cidr.cpp.compdb.CompDBBundle

/**
 * Failure whose localized message names the compiler executable that could not be found.
 */
class CantFindCompilerExecutable internal constructor(executable: String)
  : Failure(CompDBBundle.message("model.command.cannot.find.compiler.executable.message", executable))
