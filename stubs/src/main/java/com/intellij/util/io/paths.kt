// Stand-in for the host platform's java.nio.file.Path helpers.
@file:JvmName("PathKt")

package com.intellij.util.io

import java.io.InputStream
import java.io.OutputStream
import java.nio.file.Files
import java.nio.file.Path

val Path.isFile: Boolean
  get() = Files.isRegularFile(this)

fun Path.inputStream(): InputStream = Files.newInputStream(this)

/** Creates the parent directories first. */
fun Path.outputStream(): OutputStream {
  parent?.let { Files.createDirectories(it) }
  return Files.newOutputStream(this)
}

/** Deletes the file, or the directory with everything in it; nothing happens when it is missing. */
fun Path.delete() {
  if (Files.isDirectory(this)) {
    Files.walk(this).use { paths -> paths.sorted(Comparator.reverseOrder()).forEach(Files::delete) }
  }
  else {
    Files.deleteIfExists(this)
  }
}

fun Path.write(content: CharSequence): Path {
  parent?.let { Files.createDirectories(it) }
  return Files.writeString(this, content)
}

fun Path.createDirectories(): Path = Files.createDirectories(this)

/** Deletes the file, or, when [recursively], the directory with everything in it; a missing path is no error. */
fun Path.delete(recursively: Boolean) {
  if (recursively) delete() else Files.deleteIfExists(this)
}

/** Copies the file, or the directory with everything in it, to [target]. */
fun Path.copyRecursively(target: Path) {
  Files.walk(this).use { paths ->
    paths.forEach { source ->
      val destination = target.resolve(relativize(source).toString())
      if (Files.isDirectory(source)) Files.createDirectories(destination)
      else {
        destination.parent?.let { Files.createDirectories(it) }
        Files.copy(source, destination, java.nio.file.StandardCopyOption.REPLACE_EXISTING)
      }
    }
  }
}

@Throws(java.io.IOException::class)
fun Path.readText(): String = Files.readString(this)

/** The attributes of the path, or null when it does not exist. */
fun Path.basicAttributesIfExists(): java.nio.file.attribute.BasicFileAttributes? =
  try {
    Files.readAttributes(this, java.nio.file.attribute.BasicFileAttributes::class.java)
  }
  catch (e: java.nio.file.NoSuchFileException) {
    null
  }

/** Creates the parent directories first. */
fun Path.createFile(): Path {
  parent?.let { Files.createDirectories(it) }
  return Files.createFile(this)
}

fun Path.exists(): Boolean = Files.exists(this)

/** A path under the directory with a random name that nothing there has yet; nothing is created. */
fun generateRandomPath(parentDirectory: Path): Path {
  while (true) {
    val path = parentDirectory.resolve(java.util.UUID.randomUUID().toString())
    if (!Files.exists(path)) return path
  }
}
