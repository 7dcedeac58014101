package com.jetbrains.cidr.cpp.makefile.project.resolver

import com.jetbrains.cidr.cpp.project.command.CPPCommandObject
import java.io.File

/**
 * Merges the compilation commands of this make run with those stored by the previous one: make prints
 * commands only for the files it rebuilds, so the stored commands of the other files are replayed.
 */
class MkCommandsMerger(previousSnapshot: Map<File, CPPCommandObject>) {
  private val stored: LinkedHashMap<File, CPPCommandObject> = LinkedHashMap(previousSnapshot)
  private val parsed: LinkedHashMap<File, CPPCommandObject> = linkedMapOf()

  /**
   * A command of this run replaces the stored one of the same file.
   */
  @Synchronized
  fun onCommandParsed(command: CPPCommandObject) {
    stored.remove(command.file)
    parsed[command.file] = command
  }

  /**
   * The stored commands of the files this run has not compiled.
   */
  val remainingCommands: List<CPPCommandObject>
    @Synchronized get() = stored.values.toList()

  /**
   * The snapshot to store for the next run: the remaining stored commands and the commands of this run.
   */
  val newSnapshot: Map<File, CPPCommandObject>
    @Synchronized get() = LinkedHashMap(stored).apply { putAll(parsed) }
}
