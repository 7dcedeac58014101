package com.jetbrains.cidr.execution.debugger.backend.dap

import java.util.concurrent.CopyOnWriteArrayList

/**
 * A source path as the IDE knows it.
 */
data class IdePath(val path: String)

/**
 * A source path as the debug adapter knows it.
 */
data class DebuggerPath(val path: String)

/**
 * Maps source paths between the IDE and the debug adapter by prefixes: a mapping `from -> to` says that files the
 * adapter knows under `from` are found under `to` in the IDE. Mappings with a lower index are tried first; a path no
 * mapping matches stays as it is.
 */
class DapPathMapper {
  private class Mapping(val index: Int, val debuggerPrefix: String, val idePrefix: String)

  private val mappings = CopyOnWriteArrayList<Mapping>()

  fun addPathMapping(index: Int, from: String, to: String) {
    synchronized(mappings) {
      val position = mappings.indexOfFirst { it.index > index }.let { if (it < 0) mappings.size else it }
      mappings.add(position, Mapping(index, from, to))
    }
  }

  fun mapToDebuggerPath(idePath: IdePath): DebuggerPath {
    for (mapping in mappings) {
      replacePrefix(idePath.path, mapping.idePrefix, mapping.debuggerPrefix)?.let { return DebuggerPath(it) }
    }
    return DebuggerPath(idePath.path)
  }

  fun mapToIdePath(debuggerPath: DebuggerPath): String {
    for (mapping in mappings) {
      replacePrefix(debuggerPath.path, mapping.debuggerPrefix, mapping.idePrefix)?.let { return it }
    }
    return debuggerPath.path
  }

  /**
   * Replaces [prefix] at the start of [path] by [replacement], only at a path boundary: "/src" matches "/src/a.c" but
   * not "/srcs/a.c".
   */
  private fun replacePrefix(path: String, prefix: String, replacement: String): String? {
    val trimmedPrefix = prefix.trimEnd('/', '\\')
    if (trimmedPrefix.isEmpty() || !path.startsWith(trimmedPrefix)) return null
    val rest = path.substring(trimmedPrefix.length)
    if (rest.isNotEmpty() && rest[0] != '/' && rest[0] != '\\') return null
    return replacement.trimEnd('/', '\\') + rest
  }
}
