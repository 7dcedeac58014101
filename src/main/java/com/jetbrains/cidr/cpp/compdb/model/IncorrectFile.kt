/*
 * Failure result naming a compile command whose file or directory is incorrect.
 */
package com.jetbrains.cidr.cpp.compdb.model

import com.jetbrains.cidr.cpp.compdb.CompDBBundle

class IncorrectFile(file: String, directory: String) :
  Failure(CompDBBundle.message("model.command.incorrect.file.message", file, directory))
