// Stand-in for the host platform's java.nio.file.Path helpers.
@file:JvmName("PathKt")

package com.intellij.util.io

import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import kotlin.io.path.isDirectory

/** Deletes the file, or the directory with everything in it when [recursively]; a missing path is no error. */
fun Path.delete(recursively: Boolean = true) {
  if (!Files.exists(this)) return
  if (recursively && isDirectory()) {
    Files.walk(this).use { paths -> paths.sorted(Comparator.reverseOrder()).forEach { Files.delete(it) } }
  }
  else {
    Files.delete(this)
  }
}

/** Copies the file, or the directory with everything in it, to [target]. */
fun Path.copyRecursively(target: Path) {
  Files.walk(this).use { paths ->
    paths.forEach { source ->
      val destination = target.resolve(relativize(source).toString())
      if (source.isDirectory()) Files.createDirectories(destination)
      else {
        destination.parent?.let { Files.createDirectories(it) }
        Files.copy(source, destination, StandardCopyOption.REPLACE_EXISTING)
      }
    }
  }
}
