package com.jetbrains.cidr.cpp.makefile.util.command

/**
 * What starts or ends a single shell command within a line of make output.
 */
enum class MkCommandTerminatorType {
  /** A `||`: the next command runs only when this one fails. */
  DOUBLE_PIPE,

  /** The start of a subshell or command substitution (`$(`, `` ` ``). */
  SUBSHELL_START,

  /** The end of a subshell or command substitution (`)`, `` ` ``). */
  SUBSHELL_END,

  /** Any other delimiter (`;`, `&&`, `|`, a line end, ...). */
  OTHER,
}
