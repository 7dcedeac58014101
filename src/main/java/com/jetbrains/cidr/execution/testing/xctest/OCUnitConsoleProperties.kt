/*
 * Console settings for OCUnit test runs, wiring in the shared OCUnit locator and the assertion
 * pattern used to parse failures.
 */
package com.jetbrains.cidr.execution.testing.xctest

import com.intellij.execution.ExecutionTarget
import com.intellij.execution.Executor
import com.intellij.execution.configurations.RunConfiguration
import com.intellij.execution.testframework.sm.runner.SMTestLocator
import com.jetbrains.cidr.execution.testing.CidrAbstractTestConsoleProperties
import java.util.regex.Pattern

abstract class OCUnitConsoleProperties(
  config: RunConfiguration,
  executor: Executor,
  target: ExecutionTarget)
  : CidrAbstractTestConsoleProperties(config, "OCUnit", executor, target) {

  var isStdErrExists: Boolean = true
  var isAllTests: Boolean = false

  override fun getTestLocator(): SMTestLocator = OCUnitTestLocator.getInstance()

  override fun getAssertionPattern(): Pattern = ASSERTION_PATTERN

  companion object {
    /**
     * Captures the file, line and message from output such as "Foo.m:12: error: -[FooTests
     * testBar] : failed", giving "Foo.m", "12" and "failed"; DOTALL lets the message span several
     * lines.
     */
    @JvmField
    val ASSERTION_PATTERN: Pattern = Pattern.compile("(.+?):(\\d+): error: -\\[.+?] : (.*)", Pattern.DOTALL)
  }
}
