package com.jetbrains.cidr.lang.daemon.clang.tidy

/**
 * The message part of a clang-tidy YAML diagnostic: text, file, byte offset and the fixes.
 */
@Suppress("PropertyName")
open class YamlDiagnosticMessage {
  @JvmField var Message: String? = null
  @JvmField var FilePath: String? = null
  @JvmField var FileOffset: Int = 0
  @JvmField var Replacements: List<YamlReplacement>? = null
}

/**
 * A note attached to a diagnostic; it has the layout of a diagnostic message.
 */
class Note : YamlDiagnosticMessage()
