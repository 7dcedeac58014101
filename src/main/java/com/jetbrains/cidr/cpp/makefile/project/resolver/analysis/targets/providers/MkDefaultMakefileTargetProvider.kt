/*
 * Runs GNU make through the content reader in a mode that prints its database without running
 * recipes, and scrapes the output into targets, implicit targets, phony markers and variables.
 * readTargets builds the make switches from the flags and passes the reader three callbacks: one
 * that sorts each stdout line by regex, one that filters stderr, and one that reports the exit
 * code. The stdout callback fills shared collections and a flag that spans define blocks. After
 * the read call, the collections are deduplicated, variables are sorted by name, and everything is
 * copied into the one result object that the error handler also receives.
 */
package com.jetbrains.cidr.cpp.makefile.project.resolver.analysis.targets.providers

import com.jetbrains.cidr.cpp.makefile.project.resolver.analysis.targets.api.MkMakeInput
import com.jetbrains.cidr.cpp.makefile.project.resolver.analysis.targets.api.MkMakeTargetInternal
import com.jetbrains.cidr.cpp.makefile.project.resolver.analysis.targets.api.MkMakefileContentReader
import com.jetbrains.cidr.cpp.makefile.project.resolver.analysis.targets.api.MkMakefileTargetProvider
import com.jetbrains.cidr.cpp.makefile.project.resolver.analysis.targets.api.MkTargetExtractionErrorHandler
import com.jetbrains.cidr.cpp.makefile.project.resolver.analysis.targets.api.MkTargetExtractionFlags
import com.jetbrains.cidr.cpp.makefile.project.resolver.analysis.targets.api.MkTargetReadResult
import com.jetbrains.cidr.cpp.makefile.project.resolver.analysis.targets.grammar.MkMakefileSyntaxLexerConstants.H_WHITESPACE
import com.jetbrains.cidr.cpp.makefile.project.resolver.analysis.targets.grammar.MkMakefileSyntaxLexerConstants.MAKE_ASSIGNMENT_PATTERN
import com.jetbrains.cidr.cpp.makefile.project.resolver.analysis.targets.grammar.MkMakefileSyntaxLexerConstants.MAKE_AUTOMATIC_VARIABLE_PATTERN
import com.jetbrains.cidr.cpp.makefile.project.resolver.analysis.targets.grammar.MkMakefileSyntaxLexerConstants.MAKE_COMMENT_PATTERN
import com.jetbrains.cidr.cpp.makefile.project.resolver.analysis.targets.grammar.MkMakefileSyntaxLexerConstants.MAKE_CONDITIONAL_PATTERN
import com.jetbrains.cidr.cpp.makefile.project.resolver.analysis.targets.grammar.MkMakefileSyntaxLexerConstants.MAKE_DEFINE_BEGIN
import com.jetbrains.cidr.cpp.makefile.project.resolver.analysis.targets.grammar.MkMakefileSyntaxLexerConstants.MAKE_DEFINE_END
import com.jetbrains.cidr.cpp.makefile.project.resolver.analysis.targets.grammar.MkMakefileSyntaxLexerConstants.MAKE_IGNORED_STDERR_LINES
import com.jetbrains.cidr.cpp.makefile.project.resolver.analysis.targets.grammar.MkMakefileSyntaxLexerConstants.MAKE_IGNORED_STDOUT_LINES
import com.jetbrains.cidr.cpp.makefile.project.resolver.analysis.targets.grammar.MkMakefileSyntaxLexerConstants.MAKE_IMPLICIT_TARGET_PATTERN
import com.jetbrains.cidr.cpp.makefile.project.resolver.analysis.targets.grammar.MkMakefileSyntaxLexerConstants.MAKE_RECIPE_PATTERN
import com.jetbrains.cidr.cpp.makefile.project.resolver.analysis.targets.grammar.MkMakefileSyntaxLexerConstants.MAKE_TARGET_PATTERN
import com.jetbrains.cidr.cpp.makefile.project.resolver.analysis.targets.grammar.MkMakefileSyntaxLexerConstants.MAKE_TARGET_SPECIFIC_VARIABLE_PATTERN
import com.jetbrains.cidr.cpp.makefile.project.resolver.analysis.targets.internal.MkDefaultTargetReadResult
import com.jetbrains.cidr.cpp.makefile.tool.MakeSwitchBuilder
import com.jetbrains.cidr.cpp.makefile.tool.MakeType
import com.jetbrains.cidr.cpp.makefile.util.MkCollections

import java.util.concurrent.atomic.AtomicBoolean

import org.jetbrains.annotations.NonNls

class MkDefaultMakefileTargetProvider(
  private val contentReader: MkMakefileContentReader,
) : MkMakefileTargetProvider {

  private companion object {

    /**
     * Keeps a name only if it has no '/' (unless slashed targets are allowed), is not the literal
     * "&", and is not the whole MAKEFILE_LIST value. For example, "build/out.o" is dropped when
     * includeTargetsWithSlashes is false.
     */
    fun String.shouldBeIncluded(includeTargetsWithSlashes: Boolean, @NonNls makefileList: String): Boolean =
      (includeTargetsWithSlashes || !this.contains('/')) &&
      this != "&" &&
      this != makefileList

  }

  override fun readTargets(
    input: MkMakeInput,
    flags: MkTargetExtractionFlags,
    errorHandler: MkTargetExtractionErrorHandler,
  ): MkTargetReadResult {
    val readResult = MkDefaultTargetReadResult()

    // These four switches are always added, whatever the flags say, so make dumps its database
    // instead of building anything.
    val makeArgs = MakeSwitchBuilder
      .getInstance(MakeType.GNU)
      .withJustPrint()
      .withPrintDataBase()
      .withQuestion()
      .withSilent()

    if (!flags.includeBuiltinRules) {
      makeArgs.withNoBuiltinRules()
    }
    if (!flags.includeBuiltinVariables) {
      makeArgs.withNoBuiltinVariables()
    }
    // The caller's explicit switches are appended after the builtin-rule and builtin-variable
    // switches.
    makeArgs.withSwitches(flags.explicitMakeArgs)

    val makeTarget = flags.makeTarget
    if (makeTarget != null) {
      makeArgs.withTarget(makeTarget)
    }

    // These are written by the callbacks below and read back once the read call is done.
    val variables = MkCollections.toSynchronizedMutableMap(mutableMapOf<String, String>())
    val targets = MkCollections.toSynchronizedMutableList(mutableListOf<String>())
    val implicitTargets = MkCollections.toSynchronizedMutableList(mutableListOf<String>())
    val phonyTargets = MkCollections.toSynchronizedMutableSet(linkedSetOf<String>())
    // This is true between a define-begin line and a define-end line, so the bodies of multi-line
    // variables are skipped.
    val outputIgnored = AtomicBoolean(false)

    // MAKEFILE_LIST is looked up on every call. A target that appears before that variable is
    // assigned is compared against the empty fallback, so only the slash and "&" checks can reject
    // it.
    fun shouldBeIncluded(target: String): Boolean =
      target.shouldBeIncluded(flags.includeTargetsWithSlashes, variables["MAKEFILE_LIST"] ?: "")

    // When no target is given, any target name is accepted in the ignored stderr lines
    val ignoredStderrLines: Regex = Regex(
      MAKE_IGNORED_STDERR_LINES.format(makeTarget ?: "\\E.+\\Q")
    )

    contentReader.read(
      input,
      makeArgs,

      { line: String ->

        if (line.isEmpty()) return@read

        if (MAKE_COMMENT_PATTERN.matches(line)) return@read

        // The end marker is tested before the ignore check so that an ignored block can close. The
        // begin marker is tested after it, so a begin line inside a skipped block is swallowed.
        if (MAKE_DEFINE_END.matches(line)) {
          outputIgnored.set(false); return@read
        }
        if (outputIgnored.get()) return@read

        if (MAKE_DEFINE_BEGIN.matches(line)) {
          outputIgnored.set(true); return@read
        }

        if (MAKE_RECIPE_PATTERN.matches(line) || MAKE_CONDITIONAL_PATTERN.matches(line) || MAKE_AUTOMATIC_VARIABLE_PATTERN.matches(line)) return@read

        if (MAKE_ASSIGNMENT_PATTERN.matches(line)) {
          MAKE_ASSIGNMENT_PATTERN.find(line)?.let { matchResult ->
            val key = matchResult.groupValues[1]
            // Skips MAKECMDGOALS and any name found in makeEnvironment. A later assignment to the
            // same name overwrites the earlier value.
            if (key != "MAKECMDGOALS" && !this.makeEnvironment.containsKey(key)) {
              val value = matchResult.groupValues[2]
              variables[key] = value
            }
          }
          return@read
        }

        // The implicit-target pattern is tried before the plain target pattern, so a line that
        // matches both is stored only as implicit. If any name in group 1 is .PHONY, every name in
        // group 2 is marked phony, without the inclusion filter.
        if (MAKE_IMPLICIT_TARGET_PATTERN.matches(line)) {
          MAKE_IMPLICIT_TARGET_PATTERN.find(line)?.let { matchResult ->
            val targetGroup = matchResult.groupValues[1]
            for (target in targetGroup.split(H_WHITESPACE)) {
              if (shouldBeIncluded(target)) implicitTargets.add(target)
              if (target == ".PHONY") {
                val phonyTargetsGroup = matchResult.groupValues[2]
                for (phonyTarget in phonyTargetsGroup.split(H_WHITESPACE)) {
                  phonyTargets.add(phonyTarget)
                }
              }
            }
          }
          return@read
        }

        if (MAKE_TARGET_PATTERN.matches(line)) {
          MAKE_TARGET_PATTERN.find(line)?.let { matchResult ->
            val targetGroup = matchResult.groupValues[1]
            for (target in targetGroup.split(H_WHITESPACE)) {
              if (shouldBeIncluded(target)) targets.add(target)
            }
          }
          return@read
        }

        if (MAKE_TARGET_SPECIFIC_VARIABLE_PATTERN.matches(line)) return@read

        // When a target was requested, make's own "target:" line for it is also ignored.
        if (MAKE_IGNORED_STDOUT_LINES.matches(line) || makeTarget != null && line == "$makeTarget:") return@read

        // Any line that no rule above consumed is reported, and reading continues with the next
        // line.
        errorHandler.onUnexpectedStdout(readResult, line)
      },

      { line: String ->
        if (!line.matches(ignoredStderrLines)) {
          errorHandler.onUnexpectedStderr(readResult, line)
        }
      },

      { exitCode: Int -> errorHandler.onUnexpectedExitCode(readResult, exitCode) },

      readResult
    )

    // distinct keeps the first occurrence of each name, so the output order follows the order in
    // which names first appeared.
    val uniqueImplicitTargets = implicitTargets.distinct()
    val uniqueTargets = targets.distinct()
    // Folding into a LinkedHashMap keeps the key order from sorting. For example, CC and AR are
    // added as AR, then CC.
    val sortedVariables = variables.entries
      .sortedBy { it.key }
      .fold(LinkedHashMap<String, String>()) { map, (key, value) ->
        map[key] = value
        map
      }

    for (target in uniqueTargets) {
      // Phony status is checked only now, so a .PHONY line that comes after the target's own line
      // still marks it.
      readResult.addTarget(MkMakeTargetInternal(target, phonyTargets.contains(target)))
    }
    for (target in uniqueImplicitTargets) {
      readResult.addImplicitTarget(MkMakeTargetInternal(target, phonyTargets.contains(target)))
    }
    for (entry in sortedVariables) {
      readResult.addVariable(entry.key, entry.value)
    }

    return readResult
  }
}
