package com.jetbrains.cidr.cpp.makefile.tool

/**
 * Collects the switches and targets of one make invocation, in the order they are added.
 */
class MakeSwitchBuilder private constructor(val type: MakeType, private val switches: MutableList<String>) {
  /** `--just-print`: print the recipes without running them. */
  fun withJustPrint(): MakeSwitchBuilder = with("--just-print")

  /** `--print-directory`: print the working directory before and after each sub-make. */
  fun withPrintDirectory(): MakeSwitchBuilder = with("--print-directory")

  /** `--keep-going`: go on with other targets after an error. */
  fun withKeepGoing(): MakeSwitchBuilder = with("--keep-going")

  /** `--print-data-base`: print the rules and variables read from the makefiles. */
  fun withPrintDataBase(): MakeSwitchBuilder = with("--print-data-base")

  /** `--question`: run nothing, only tell by the exit code whether the targets are up to date. */
  fun withQuestion(): MakeSwitchBuilder = with("--question")

  /** `--silent`: do not echo recipes. */
  fun withSilent(): MakeSwitchBuilder = with("--silent")

  /** `--no-builtin-rules`: leave out the built-in implicit rules. */
  fun withNoBuiltinRules(): MakeSwitchBuilder = with("--no-builtin-rules")

  /** `--no-builtin-variables`: leave out the built-in variables. */
  fun withNoBuiltinVariables(): MakeSwitchBuilder = with("--no-builtin-variables")

  fun withSwitches(switches: List<String>): MakeSwitchBuilder = apply { this.switches += switches }

  fun withTarget(target: String): MakeSwitchBuilder = with(target)

  fun withTargets(targets: List<String>): MakeSwitchBuilder = withSwitches(targets)

  /** A builder with the same switches that can be extended without changing this one. */
  fun copy(): MakeSwitchBuilder = MakeSwitchBuilder(type, switches.toMutableList())

  fun build(): List<String> = switches.toList()

  private fun with(switch: String): MakeSwitchBuilder = apply { switches += switch }

  companion object {
    @JvmStatic
    @JvmOverloads
    fun getInstance(type: MakeType = MakeType.GNU): MakeSwitchBuilder = MakeSwitchBuilder(type, mutableListOf())
  }
}
