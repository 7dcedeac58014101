package com.jetbrains.cidr.util

import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path
import java.security.MessageDigest
import kotlin.streams.toList

/**
 * The SHA-256 of the file's content, as lowercase hex; for a directory, of the relative paths and
 * contents of all files below it, in path order.
 */
@Throws(IOException::class)
fun computeHash(path: Path): String {
  val digest = MessageDigest.getInstance("SHA-256")
  val files = if (Files.isDirectory(path)) Files.walk(path).use { it.filter(Files::isRegularFile).sorted().toList() } else listOf(path)
  val buffer = ByteArray(64 * 1024)
  for (file in files) {
    if (file != path) digest.update((path.relativize(file).toString() + "\u0000").toByteArray())
    Files.newInputStream(file).use { input ->
      while (true) {
        val read = input.read(buffer)
        if (read < 0) break
        digest.update(buffer, 0, read)
      }
    }
  }
  return digest.digest().joinToString("") { "%02x".format(it) }
}
