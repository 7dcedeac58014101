package com.jetbrains.cidr.execution.debugger.childProcessDebugging

import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Key
import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path

/** The rules the debugger was configured with, kept on the debug process. */
val DEBUGGER_CHILD_PROCESS_RULES: Key<DebuggingRules> = Key.create("cidr.debugger.child.process.rules")

/** What to do with a child process that no [AttachRule] matches. */
data class DefaultRule(val attach: Boolean)

/** Attach to (or pass over) a child process by its name and command line; null matches any. */
data class AttachRule(val processName: String?, val commandLine: String?, val attach: Boolean)

data class DebuggingRules(val defaultRule: DefaultRule, val attachRules: List<AttachRule>)

sealed class ParseResult {
  class Success(val debuggingRules: DebuggingRules) : ParseResult()
  class Error(val message: String) : ParseResult()
}

/** The project's rules file: `.idea/childProcessDebugging.rules` under the project's base directory. */
fun getRulesFilePath(project: Project): Path? =
  project.basePath?.let { Path.of(it, ".idea", "childProcessDebugging.rules") }

/**
 * Reads a rules file. One rule a line; blank lines and lines starting with `#` are skipped:
 * `default attach|pass` sets the default rule (attach when absent);
 * `attach|pass NAME [COMMAND LINE]` adds a rule for a process, `*` standing for any name or command line.
 */
fun parseChildProcessDebuggingFileFormat(path: Path): ParseResult {
  val lines = try {
    Files.readAllLines(path)
  }
  catch (e: IOException) {
    return ParseResult.Error("Cannot read $path: ${e.message}")
  }
  var defaultRule = DefaultRule(true)
  val rules = ArrayList<AttachRule>()
  lines.forEachIndexed { index, raw ->
    val line = raw.trim()
    if (line.isEmpty() || line.startsWith("#")) return@forEachIndexed
    val words = line.split(Regex("\\s+"), limit = 3)
    val error = { what: String -> ParseResult.Error("$path:${index + 1}: $what: $line") }
    if (words[0] == "default") {
      if (words.size != 2) return error("expected 'default attach' or 'default pass'")
      defaultRule = DefaultRule(parseAction(words[1]) ?: return error("unknown action"))
      return@forEachIndexed
    }
    val attach = parseAction(words[0]) ?: return error("unknown action")
    if (words.size < 2) return error("missing process name")
    rules.add(AttachRule(words[1].takeIf { it != "*" }, words.getOrNull(2)?.takeIf { it != "*" }, attach))
  }
  return ParseResult.Success(DebuggingRules(defaultRule, rules))
}

private fun parseAction(word: String): Boolean? = when (word) {
  "attach" -> true
  "pass" -> false
  else -> null
}
