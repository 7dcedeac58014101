package com.jetbrains.cidr.cpp.makefile.io

import com.jetbrains.cidr.cpp.io.CPPPathFactory
import com.jetbrains.cidr.cpp.makefile.util.command.MkParsedArg
import java.io.IOException
import java.nio.file.Path
import java.nio.file.attribute.FileAttribute

/**
 * Maps paths as make and the compilers see them (env paths) to local paths and back.
 *
 * @see MkEnvironmentAwarePathMapper
 */
interface MkPathMapper {
  val pathFactory: CPPPathFactory

  val tempDirectory: Path

  val MkParsedArg.fileName: MkParsedArg?

  val MkParsedArg.isAbsolute: Boolean

  fun MkParsedArg.resolve(other: MkParsedArg): MkParsedArg

  /**
   * Joins two env paths as they are, without a separator.
   */
  operator fun MkParsedArg.plus(other: MkParsedArg): MkParsedArg = MkParsedArg(value + other.value)

  @Throws(IOException::class)
  fun MkParsedArg.createDirectory(vararg attributes: FileAttribute<*>): MkParsedArg

  @Throws(IOException::class)
  fun MkParsedArg.createDirectories(vararg attributes: FileAttribute<*>): MkParsedArg

  fun MkParsedArg.toLocalPath(onError: (String) -> Unit): Path?

  /** The local path, or null for an invalid env path. */
  fun MkParsedArg.toLocalPath(): Path? = toLocalPath {}

  fun MkParsedArg.toNativeForm(): MkParsedArg

  fun Path.toEnvPath(): MkParsedArg
}
