package com.jetbrains.cidr.cpp.io

import java.nio.file.InvalidPathException
import java.nio.file.Path

/**
 * Turns path strings of some environment into [Path]s.
 */
fun interface CPPPathFactory {
  @Throws(InvalidPathException::class)
  fun getPath(first: String, vararg more: String): Path
}

/**
 * The path, or `null` when the string is no valid path here.
 */
fun CPPPathFactory.getPathOrNull(first: String, vararg more: String): Path? =
  try {
    getPath(first, *more)
  }
  catch (e: InvalidPathException) {
    null
  }

/**
 * Paths of the local file system.
 */
object CPPLocalPathFactory : CPPPathFactory {
  override fun getPath(first: String, vararg more: String): Path = Path.of(first, *more)
}

/**
 * Paths of the host the environment's tools run on.
 */
fun com.jetbrains.cidr.lang.toolchains.CidrToolEnvironment.asPathFactory(): CPPPathFactory =
  CPPPathFactory { first, more -> hostMachine.getPath(first, *more) }
