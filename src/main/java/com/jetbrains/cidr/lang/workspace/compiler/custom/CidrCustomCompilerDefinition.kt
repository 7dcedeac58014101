package com.jetbrains.cidr.lang.workspace.compiler.custom

import com.intellij.openapi.util.io.FileUtil
import com.jetbrains.cidr.lang.OCLanguageKind
import org.yaml.snakeyaml.Yaml
import java.nio.file.Files
import java.nio.file.Path

/**
 * One compiler of the custom compiler definitions file: the executables (a regular expression over the path), and
 * optionally the language and the arguments, it is used for, and the macros and include paths it predefines.
 *
 * The file is YAML:
 * ```
 * compilers:
 *   - description: Acme C compiler
 *     executable: /opt/acme/bin/acc
 *     language: C
 *     arguments: -mcpu=\S+
 *     defines:
 *       __ACME__: 1
 *     include-paths:
 *       - /opt/acme/include
 * ```
 */
class CidrCustomCompilerDefinition(
  private val description: String,
  private val executable: Regex,
  private val language: String?,
  private val arguments: Regex?,
  val defines: Map<String, String?>,
  val includePaths: List<String>,
) {
  fun getDescription(): String = description

  /** The language is compared with the kind's display name, ignoring case; the arguments are matched joined by blanks. */
  fun matches(executable: Path, kind: OCLanguageKind, arguments: List<String>): Boolean =
    this.executable.matches(FileUtil.toSystemIndependentName(executable.toString())) &&
    (language == null || language.equals(kind.displayName, ignoreCase = true)) &&
    (this.arguments == null || this.arguments.containsMatchIn(arguments.joinToString(" ")))

  companion object {
    /** The definitions of the file in their order; a file that is not such YAML throws. */
    fun load(file: Path): List<CidrCustomCompilerDefinition> {
      val root = Files.newBufferedReader(file).use { Yaml().load<Map<String, Any?>>(it) } ?: return emptyList()
      val compilers = root["compilers"] as? List<*> ?: throw IllegalArgumentException("no compilers list in $file")
      return compilers.map { item ->
        val map = item as Map<*, *>
        fun text(key: String): String? = map[key]?.toString()
        CidrCustomCompilerDefinition(
          text("description") ?: "",
          Regex(text("executable") ?: throw IllegalArgumentException("a compiler without executable in $file")),
          text("language"),
          text("arguments")?.let(::Regex),
          (map["defines"] as? Map<*, *>).orEmpty().entries.associate { (name, value) -> name.toString() to value?.toString() },
          (map["include-paths"] as? List<*>).orEmpty().map { it.toString() },
        )
      }
    }
  }
}
