/*
 * Failure for a compile command that cannot be parsed, reporting its file, directory and command.
 */
package com.jetbrains.cidr.cpp.compdb.model

import com.jetbrains.cidr.cpp.compdb.CompDBBundle

class NoCommand(file: String, directory: String, command: String) :
  Failure(CompDBBundle.message("model.command.cannot.parse.message", file, directory, command))
