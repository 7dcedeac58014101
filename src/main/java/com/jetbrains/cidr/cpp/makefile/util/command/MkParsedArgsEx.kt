package com.jetbrains.cidr.cpp.makefile.util.command

/**
 * Parsed command line arguments together with the terminators that start and end the command.
 */
class MkParsedArgsEx(
  val args: List<MkParsedArg>,
  val startTerminator: MkCommandTerminatorType,
  val endTerminator: MkCommandTerminatorType,
) : List<MkParsedArg> by args {
  /**
   * Equality compares only the argument list, so two instances with different terminators are
   * equal, and an instance equals a plain list holding the same arguments.
   */
  override fun equals(other: Any?) = this.args == other

  override fun hashCode() = args.hashCode()

  override fun toString(): String {
    return args.toString()
  }
}

/**
 * The same command with its last argument replaced by what [transform] makes of it; an empty command stays as it is.
 */
fun MkParsedArgsEx.transformLast(transform: (MkParsedArg) -> MkParsedArg): MkParsedArgsEx =
  if (isEmpty()) this else MkParsedArgsEx(args.dropLast(1) + transform(args.last()), startTerminator, endTerminator)
