package com.jetbrains.cidr.cpp.sanitizers

/**
 * The options variable of each sanitizer runtime for one run: the user's flags ("a=1:b=0"), and,
 * for the tree view, the report path so the reports land in files the view reads, with stacks for
 * undefined behaviour.
 */
class SanitizersOptionsBuilder(private val flags: Map<SanitizersKind, String>, private val useVisualRepresentation: Boolean) {
  /** Only the sanitizers that get some option are in the map. */
  fun getOptions(outputFilePathPrefix: String): Map<SanitizersKind, String> =
    SanitizersKind.entries.associateWith { kind ->
      val options = flags[kind].orEmpty().split(':', ' ').filter { it.isNotBlank() }.toMutableList()
      if (useVisualRepresentation) {
        options.removeAll { it.startsWith("log_path=") }
        options.add("log_path=$outputFilePathPrefix")
        if (kind == SanitizersKind.UNDEFINED_BEHAVIOR && options.none { it.startsWith("print_stacktrace=") }) {
          options.add("print_stacktrace=1")
        }
      }
      options.joinToString(":")
    }.filterValues { it.isNotEmpty() }
}
