package com.jetbrains.cidr.cpp.cmake.model

import com.jetbrains.cidr.cpp.cmake.CMakeException
import java.io.File
import java.io.IOException
import java.nio.charset.Charset

/**
 * The variables of a CMakeCache.txt: lines "NAME:TYPE=VALUE" (the name may be quoted), each with
 * the "//" help lines just above it; "#" lines are comments.
 */
class CMakeCacheFile @Throws(CMakeException::class) constructor(val file: File, charsetName: String) {
  val variables: List<CMakeVariable>

  init {
    val lines = try {
      file.readLines(Charset.forName(charsetName))
    }
    catch (e: IOException) {
      throw CMakeException("Cannot read ${file.path}: ${e.message}", e)
    }
    val result = ArrayList<CMakeVariable>()
    val help = StringBuilder()
    for (raw in lines) {
      val line = raw.trim()
      if (line.isEmpty() || line.startsWith("#")) {
        help.setLength(0)
        continue
      }
      if (line.startsWith("//")) {
        if (help.isNotEmpty()) help.append('\n')
        help.append(line.removePrefix("//"))
        continue
      }
      parseEntry(line)?.let { (name, type, value) ->
        result.add(CMakeVariable(name, value, CMakeVariable.Type.fromName(type), help.toString().ifEmpty { null }))
      }
      help.setLength(0)
    }
    variables = result
  }

  private fun parseEntry(line: String): Triple<String, String?, String>? {
    val name: String
    val rest: String
    if (line.startsWith("\"")) {
      val end = line.indexOf('"', 1)
      if (end < 0) return null
      name = line.substring(1, end)
      rest = line.substring(end + 1)
    }
    else {
      val sep = line.indexOfAny(charArrayOf(':', '='))
      if (sep < 0) return null
      name = line.substring(0, sep)
      rest = line.substring(sep)
    }
    val eq = rest.indexOf('=')
    if (eq < 0) return null
    val type = if (rest.startsWith(":")) rest.substring(1, eq) else null
    return Triple(name, type, rest.substring(eq + 1))
  }

  /** The value of the first cache entry with the given name, or null when there is none. */
  fun getVariableValue(name: String): String? = variables.firstOrNull { it.name == name }?.value
}
