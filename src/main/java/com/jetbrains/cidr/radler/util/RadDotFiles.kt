package com.jetbrains.cidr.radler.util

import com.jetbrains.cidr.radler.RadBundle
import java.nio.file.Path

/**
 * The folder of the engine's bundled binaries: DotFiles beside the plugin's lib folder that holds
 * this code's jar. Null when the code does not run from a jar in a lib folder.
 */
fun getRadlerDotFilesPath(): Path? {
  val location = RadBundle::class.java.protectionDomain?.codeSource?.location ?: return null
  val jar = runCatching { Path.of(location.toURI()) }.getOrNull() ?: return null
  val libDir = jar.parent ?: return null
  if (libDir.fileName?.toString() != "lib") return null
  return libDir.parent?.resolve("DotFiles")
}
