package com.jetbrains.cidr.cpp.sanitizers

/** The sanitizer runtimes, each read its options from its own environment variable. */
enum class SanitizersKind(val optionsName: String) {
  ADDRESS("ASAN_OPTIONS"),
  LEAK("LSAN_OPTIONS"),
  MEMORY("MSAN_OPTIONS"),
  THREAD("TSAN_OPTIONS"),
  UNDEFINED_BEHAVIOR("UBSAN_OPTIONS")
}
