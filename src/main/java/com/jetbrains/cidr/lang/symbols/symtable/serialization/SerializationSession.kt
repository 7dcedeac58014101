package com.jetbrains.cidr.lang.symbols.symtable.serialization

import com.intellij.util.containers.CollectionFactory
import java.nio.file.Files
import java.nio.file.Path

/**
 * Holds the per-session state used while serializing symbol tables of a project.
 */
class SerializationSession(val projectLocationHash: String) {
  private val projectExistsCache: MutableMap<String, Boolean> = CollectionFactory.createFilePathMap<Boolean>()

  /** Returns `true` if [path] exists; the result is cached for the lifetime of this session. */
  fun projectExists(path: String): Boolean {
    // A false result is cached as well, so a path created later in the session still reads as
    // missing.
    return projectExistsCache.computeIfAbsent(path) { Files.exists(Path.of(path)) }
  }
}
