/*
 * Failure for a compile command entry that names no compiler executable.
 */
package com.jetbrains.cidr.cpp.compdb.model

import com.jetbrains.cidr.cpp.compdb.CompDBBundle

class NoCompilerExecutable(file: String, directory: String) :
  Failure(CompDBBundle.message("model.command.no.compiler.executable.message", file, directory))
