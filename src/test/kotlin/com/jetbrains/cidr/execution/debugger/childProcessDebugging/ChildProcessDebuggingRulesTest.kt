/*
 * Writes a rules file to a temporary directory and parses it, then checks both the rules it yields
 * and the error reported for a bad line.
 */
package com.jetbrains.cidr.execution.debugger.childProcessDebugging

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Path
import kotlin.io.path.writeText

class ChildProcessDebuggingRulesTest {
  @Test
  fun rulesFileGivesTheDefaultAndOneRuleALineAndNamesTheBadLine(@TempDir dir: Path) {
    val file = dir.resolve("rules").apply {
      // Comment and blank lines are skipped, 'default pass' gives DefaultRule(false), and each
      // later line becomes one AttachRule, in file order.
      writeText("# comment\n\ndefault pass\nattach worker.exe --job 1\npass * cmd.exe /c\nattach helper.exe\n")
    }
    val rules = (parseChildProcessDebuggingFileFormat(file) as ParseResult.Success).debuggingRules
    assertEquals(DefaultRule(false), rules.defaultRule)
    // Here '*' leaves the executable null, text after the executable becomes the arguments,
    // 'attach' gives true and 'pass' gives false.
    assertEquals(listOf(AttachRule("worker.exe", "--job 1", true), AttachRule(null, "cmd.exe /c", false), AttachRule("helper.exe", null, true)),
                 rules.attachRules)

    file.writeText("attach a.exe\nskip b.exe\n")
    val error = parseChildProcessDebuggingFileFormat(file) as ParseResult.Error
    assertTrue(error.message.contains(":2: unknown action"), error.message)
  }
}
