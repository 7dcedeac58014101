package com.jetbrains.cidr.cpp.project.command

import java.io.File

/**
 * One compilation command: the source file, the directory it runs in, the compiler and its
 * arguments (local paths).
 */
data class CPPCommandObject(
  val directory: File,
  val file: File,
  /** The source file path as the command named it. */
  val originalFilePath: String,
  val compilerExecutable: File,
  val arguments: List<String>,
)
