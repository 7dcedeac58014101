package com.jetbrains.cidr.lang.daemon.clang.clangd.lsp

import java.io.File

/**
 * Replaces each name of the user's code by a neutral one (the same name always by the same one),
 * empties string and character literals and keeps numbers, keywords and punctuation, so a report
 * still shows the code's shape; paths become "fileN" with their extension kept.
 */
class ObfuscatorImpl : Obfuscator {
  private val names = HashMap<String, String>()
  private val paths = HashMap<String, String>()

  override fun obfuscate(text: String): String = TOKEN.replace(text) { match ->
    val token = match.value
    when {
      token.startsWith('"') || token.startsWith('\'') -> "${token.first()}${token.last()}"
      token[0].isDigit() || token in KEYWORDS -> token
      else -> names.getOrPut(token) { "id${names.size}" }
    }
  }

  override fun obfuscatePath(path: String): String {
    val normalized = normalizePath(path)
    val extension = normalized.substringAfterLast('/').substringAfterLast('.', "")
    return paths.getOrPut(normalized) { "file${paths.size}" } + if (extension.isEmpty()) "" else ".$extension"
  }

  /**
   * The path in each option (`-I/x`, `-include=/x/a.h`, `/x/a.cpp`, `-IC:\x`), from its first slash
   * or backslash, is replaced; the switch and options without a path stay.
   */
  override fun obfuscateCommandLine(commandLine: List<String>): List<String> = commandLine.mapIndexed { index, option ->
    val slash = option.indexOfAny(charArrayOf('/', '\\'))
    when {
      index == 0 || slash < 0 -> option
      else -> option.substring(0, slash) + obfuscatePath(option.substring(slash))
    }
  }

  private companion object {
    val TOKEN = Regex("\"(?:\\\\.|[^\"\\\\\n])*\"|'(?:\\\\.|[^'\\\\\n])*'|[0-9][A-Za-z0-9_.]*|[A-Za-z_][A-Za-z0-9_]*")

    val KEYWORDS = setOf(
      "alignas", "alignof", "auto", "bool", "break", "case", "catch", "char", "class", "const", "constexpr",
      "const_cast", "continue", "decltype", "default", "define", "delete", "do", "double", "dynamic_cast", "elif",
      "else", "endif", "enum", "explicit", "extern", "false", "float", "for", "friend", "goto", "if", "ifdef",
      "ifndef", "include", "inline", "int", "long", "mutable", "namespace", "new", "noexcept", "nullptr", "operator",
      "pragma", "private", "protected", "public", "register", "reinterpret_cast", "return", "short", "signed",
      "sizeof", "static", "static_assert", "static_cast", "struct", "switch", "template", "this", "throw", "true",
      "try", "typedef", "typename", "undef", "union", "unsigned", "using", "virtual", "void", "volatile", "while")
  }
}

/**
 * The path with forward slashes and without "." and ".." steps or doubled slashes, so that one file
 * written in several ways is named once.
 */
fun normalizePath(path: String): String {
  val slashed = path.replace('\\', '/')
  if (slashed.startsWith('<')) return slashed
  val normalized = File(slashed).toPath().normalize().toString().replace('\\', '/')
  return normalized.ifEmpty { slashed }
}
