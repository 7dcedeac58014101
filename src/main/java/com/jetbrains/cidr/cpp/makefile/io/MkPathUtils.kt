/*
 * Wraps java.nio.file.Files checks as Path extensions and builds makefile detection on them. A
 * path counts as a makefile only if it is a regular file whose name is in
 * MakefileUtil.MAKEFILE_NAMES_SET. A directory is probed by resolving each name in
 * MakefileUtil.MAKEFILE_NAMES under it. MkPathUtils exposes some of these checks as static methods
 * for Java callers.
 */
package com.jetbrains.cidr.cpp.makefile.io

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VfsUtil
import com.intellij.openapi.vfs.VirtualFile
import com.jetbrains.cidr.cpp.makefile.MakefileUtil
import java.net.URI
import java.net.URL
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path
import java.nio.file.Paths

/**
 * Calls the vararg overload with no options, so symbolic links are followed.
 */
internal val Path.exists: Boolean
  get() = exists()

internal fun Path.exists(vararg options: LinkOption): Boolean = Files.exists(this, *options)

internal fun Path.isDirectory(): Boolean = Files.isDirectory(this)

/**
 * Passes an empty option array to the vararg overload, so a symbolic link to a regular file also
 * counts.
 */
internal fun Path.isRegularFile(): Boolean = isRegularFile(*emptyArray<LinkOption>())

internal fun Path.isRegularFile(vararg options: LinkOption): Boolean = Files.isRegularFile(this, *options)

internal fun Path.isExecutable(): Boolean = Files.isExecutable(this)

/**
 * Checks the java.io.File at this virtual file's path on disk, through the Path test below.
 */
internal fun VirtualFile.isMakefile(): Boolean = VfsUtil.virtualToIoFile(this).toPath().isMakefile()

internal fun Path.isMakefile(): Boolean = isRegularFile() && MakefileUtil.MAKEFILE_NAMES_SET.contains(fileName.toString())

/**
 * The sequence is lazy, so each candidate is resolved and checked in MAKEFILE_NAMES order only as
 * it is consumed. A path that is not a directory yields nothing.
 */
internal fun Path.makefileSequence(): Sequence<Path> = if (isDirectory()) {
  MakefileUtil.MAKEFILE_NAMES.asSequence()
    .map(::resolve)
    .filter { it.isMakefile() }
}
else {
  emptySequence()
}

/**
 * any() stops at the first makefile found, so later names are never checked.
 */
internal fun Path.isMakefileDirectory(): Boolean = makefileSequence().any()

internal fun Project.isMakefileProject() = MakefileUtil.linkedProjectSettings(this).isNotEmpty()

/**
 * toURI can throw URISyntaxException, and Paths.get needs a scheme with an installed file system
 * provider, such as file.
 */
internal fun URL.toPath(): Path = toURI().toPath()

internal fun URI.toPath(): Path = Paths.get(this)

/**
 * The path checks in the form other classes call them.
 */
object MkPathUtils {
  @JvmStatic
  fun isMakefile(file: VirtualFile): Boolean = file.isMakefile()

  @JvmStatic
  fun isRegularFile(path: Path): Boolean = path.isRegularFile()

  private val ASSEMBLER_NAMES = setOf("as", "gas", "nasm", "yasm", "ml", "ml64", "armasm", "armasm64")

  /**
   * Whether the executable is an assembler, judged by its file name without ".exe": a known one, or a
   * cross toolchain's `<triple>-as`.
   */
  @JvmStatic
  fun isKnownAssembler(path: Path): Boolean {
    // fileName is null for a root path, which gives false. For example, ml64.exe becomes ml64 and
    // matches the set, and arm-none-eabi-as matches the suffix test.
    val name = path.fileName?.toString()?.removeSuffix(".exe") ?: return false
    return name in ASSEMBLER_NAMES || name.endsWith("-as")
  }
}
