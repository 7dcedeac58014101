package com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.reports

import com.intellij.openapi.vfs.VirtualFileManager
import com.jetbrains.cidr.lang.daemon.clang.clangd.ClangLanguageService
import com.jetbrains.cidr.lang.daemon.clang.clangd.ClangLanguageServiceProvider
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.ClangDaemonContext
import java.io.File
import java.io.IOException

/**
 * Prepares the attachments of a clangd crash report: the compilation info of the crashed files and
 * their preprocessed text, made by the file's own compiler with its compilation command.
 */
object ClangReportUtils {
  /**
   * Runs [block] on the project's started clangd service; it does not run when the project has none
   * (the crashed daemon's project may already be closed, or clangd never started).
   */
  fun withCrashLanguageService(context: ClangDaemonContext, block: (ClangLanguageService) -> Unit) {
    if (context.project.isDisposed) return
    val service = ClangLanguageServiceProvider.getLanguageService(context.project)
    if (service.context != null) block(service)
  }

  /**
   * Name to text of each attachment: "compilation-info.txt" first, then "preprocessed-NAME" for each
   * file that is found. With [obfuscate], paths and identifiers are replaced by neutral names and
   * literals are emptied, so no source text of the user leaves the machine.
   */
  @Throws(IOException::class)
  fun preparePreprocessedReport(service: ClangLanguageService, fileUrls: List<String>, obfuscate: Boolean): Map<String, String> {
    val context = service.context ?: return emptyMap()
    val obfuscator = if (obfuscate) ReportObfuscator() else null
    val info = StringBuilder()
    val preprocessed = LinkedHashMap<String, String>()
    for (url in fileUrls) {
      val file = VirtualFileManager.getInstance().findFileByUrl(url) ?: continue
      val command = context.ideFacade.getCompilationCommand(context.project, file)?.compilationCommand
      val commandLine = command?.let { listOf(it.compilerExecutable) + it.compilerOptions + listOf("-E", it.entryFile) } ?: emptyList()
      val content = command?.let { preprocess(commandLine, it.workingDir) }
      val path = obfuscator?.obfuscatePath(file.path) ?: file.path
      if (info.isNotEmpty()) info.append("\n\n\n")
      info.append("Target file: ").append(path).append('\n')
      info.append("Compilation command: ").append(commandLine.joinToString(" ") { obfuscator?.obfuscateOption(it) ?: it }).append('\n')
      preprocessed["preprocessed-" + path.substringAfterLast('/')] =
        content?.let { obfuscator?.obfuscate(it) ?: it } ?: "<failed to preprocess>"
    }
    if (preprocessed.isEmpty()) return emptyMap()
    return linkedMapOf("compilation-info.txt" to info.toString()) + preprocessed
  }

  /** The compiler's standard output, or null when it fails. */
  private fun preprocess(commandLine: List<String>, workingDir: String): String? {
    val process = try {
      ProcessBuilder(commandLine).directory(File(workingDir)).redirectError(ProcessBuilder.Redirect.DISCARD).start()
    }
    catch (e: IOException) {
      return null
    }
    val output = process.inputStream.bufferedReader().readText()
    return if (process.waitFor() == 0) output else null
  }

  private class ReportObfuscator {
    private val names = HashMap<String, String>()

    fun obfuscate(text: String): String = TOKEN.replace(text) { match ->
      val token = match.value
      when {
        token.startsWith('"') || token.startsWith('\'') -> "${token.first()}${token.last()}"
        token[0].isDigit() || token in KEYWORDS -> token
        else -> names.getOrPut(token) { "id${names.size}" }
      }
    }

    fun obfuscatePath(path: String): String {
      val extension = path.substringAfterLast('/').substringAfterLast('.', "")
      return names.getOrPut(path) { "file${names.size}" } + if (extension.isEmpty()) "" else ".$extension"
    }

    /** Paths inside an option (`-I/x`, `/x/a.cpp`, `-IC:\x`) are replaced from their first slash or backslash; the option's switch stays. */
    fun obfuscateOption(option: String): String {
      val slash = option.indexOfAny(charArrayOf('/', '\\'))
      return if (slash < 0) option else option.substring(0, slash) + obfuscatePath(option.substring(slash))
    }
  }

  private val TOKEN = Regex("\"(?:\\\\.|[^\"\\\\\n])*\"|'(?:\\\\.|[^'\\\\\n])*'|[0-9][A-Za-z0-9_.]*|[A-Za-z_][A-Za-z0-9_]*")

  private val KEYWORDS = setOf(
    "alignas", "alignof", "auto", "bool", "break", "case", "catch", "char", "class", "const", "constexpr",
    "const_cast", "continue", "decltype", "default", "define", "delete", "do", "double", "dynamic_cast", "else",
    "enum", "explicit", "extern", "false", "float", "for", "friend", "goto", "if", "include", "inline", "int",
    "long", "mutable", "namespace", "new", "noexcept", "nullptr", "operator", "private", "protected", "public",
    "register", "reinterpret_cast", "return", "short", "signed", "sizeof", "static", "static_assert",
    "static_cast", "struct", "switch", "template", "this", "throw", "true", "try", "typedef", "typename",
    "union", "unsigned", "using", "virtual", "void", "volatile", "while")
}
