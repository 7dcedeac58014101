package com.jetbrains.cidr.cpp.io

import com.intellij.openapi.util.SystemInfo
import java.io.File
import java.io.IOException
import java.nio.file.FileSystemException
import java.nio.file.FileVisitResult
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import java.nio.file.SimpleFileVisitor
import java.nio.file.attribute.BasicFileAttributes
import kotlin.io.path.isExecutable
import kotlin.io.path.isRegularFile

/**
 * Delete the given directory and all of its contents.
 */
private fun Path.deleteRecursively(): Path =
  Files.walkFileTree(this, object : SimpleFileVisitor<Path>() {
    override fun visitFile(file: Path, attrs: BasicFileAttributes): FileVisitResult {
      try {
        Files.delete(file)
      }
      catch (ex: FileSystemException) {
        // ignored
      }
      return FileVisitResult.CONTINUE
    }

    // A file whose attributes could not be read is still deleted, so broken symbolic links and
    // unreadable entries do not stop the cleanup.
    override fun visitFileFailed(file: Path, exc: IOException?): FileVisitResult {
      try {
        Files.delete(file)
      }
      catch (ex: FileSystemException) {
        // ignored
      }
      return FileVisitResult.CONTINUE
    }

    override fun postVisitDirectory(dir: Path, exc: IOException?): FileVisitResult {
      if (exc != null) {
        // A failure while listing or visiting this directory's entries is rethrown, aborting the
        // walk instead of deleting a directory that may still be non-empty.
        throw exc
      }
      try {
        Files.delete(dir)
      }
      catch (ex: FileSystemException) {
        // ignored
      }
      return FileVisitResult.CONTINUE
    }
  })

/**
 * Runs the given callback with a (temporary) project directory.  The project
 * directory is created using [java.nio.file.Files.createTempDirectory] and
 * [deleted][Path.deleteRecursively] at scope exit.
 */
fun <T> withProjectDirectory(tmpdirPrefix: String? = null, block: (Path) -> T): T =
  (Files.createTempDirectory(tmpdirPrefix)).let {
    try {
      block(it)
    }
    finally {
      // Runs even when block throws, so the temporary directory is removed on every exit; the
      // block's exception is kept unless deletion itself throws.
      it.deleteRecursively()
    }
  }

/**
 * Given the filename of an executable, invoke the PATH lookup mechanism of
 * the underlying system, yields all executables that the system shell would
 * run.  On POSIX systems, this implementation may diverge when considering
 * file metadata (links, hidden files, etc.)
 */
fun findInLocalPath(executable: String): Sequence<Path> {
  val exeSuffixes: Array<String> =
    if (SystemInfo.isWindows) {
      arrayOf(".bat", ".com", ".exe")
    }
    else {
      arrayOf()
    }
  val basenames = sequence {
    // The name as given is a candidate when there are no suffixes to apply
    // or when it already carries one of them.
    if (exeSuffixes.isEmpty()) {
      yield(executable)
    }
    else if (exeSuffixes.any { executable.endsWith(it) }) {
      yield(executable)
    }
    // Additionally try the name with each executable suffix appended.
    yieldAll(exeSuffixes.asSequence().map { executable + it })
  }
  val pathEnv = System.getenv("PATH")
  // An empty entry, as from "a::b" on POSIX, becomes an empty path and resolves against the
  // current working directory.
  val pathEntries = pathEnv.split(File.pathSeparatorChar)
  return pathEntries
    .asSequence()
    .map { Paths.get(it) }
    .flatMap { pathEntry -> basenames.map(pathEntry::resolve) }
    .filter(Path::isRegularFile)
    .filter(Path::isExecutable)
    .distinct()
}
