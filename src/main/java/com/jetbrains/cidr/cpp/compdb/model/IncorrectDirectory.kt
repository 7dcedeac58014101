/*
 * A failure whose localized message names the rejected directory string.
 */
package com.jetbrains.cidr.cpp.compdb.model

import com.jetbrains.cidr.cpp.compdb.CompDBBundle

internal class IncorrectDirectory(directory: String) :
  Failure(CompDBBundle.message("model.command.incorrect.directory.message", directory))
