package com.jetbrains.cidr.toolchains

/** Where a new entry of a PATH-like variable goes: before the entries there or after them. */
enum class PathPolicy {
  PREPEND, APPEND
}
