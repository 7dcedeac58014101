/*
 * Feeds a run of XCTest-style output through the OCUnit output converter and checks three things
 * it produces: service messages that build the test tree, errors reported to the processor, and
 * leftover console output. A subclass records the messages as they are handed on, and a recording
 * processor keeps the errors and the uncaptured text. The project and the configuration are
 * created first, because the converter needs console properties made from the configuration's test
 * data.
 */
package com.jetbrains.cidr.execution.testing.unit

import com.intellij.execution.DefaultExecutionTarget
import com.intellij.execution.executors.DefaultRunExecutor
import com.intellij.execution.process.ProcessOutputTypes
import com.intellij.execution.testframework.sm.ServiceMessageBuilder
import com.intellij.execution.testframework.sm.runner.GeneralTestEventsProcessor
import com.intellij.idea.startApplication
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.project.impl.ProjectManagerImpl
import com.intellij.openapi.util.Key
import jetbrains.buildServer.messages.serviceMessages.ServiceMessageVisitor
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Path

class AppCodeOCUnitOutputToGeneralTestEventsConverterTest {
  /**
   * Keeps only uncaptured output and error messages, and does nothing when a reporter is attached.
   */
  private class Recorder : GeneralTestEventsProcessor() {
    val uncaptured = mutableListOf<String>()
    val errors = mutableListOf<String>()
    override fun onUncapturedOutput(text: String, outputType: Key<*>?) { uncaptured += text }
    override fun onTestsReporterAttached() {}
    override fun onError(localizedMessage: String, stackTrace: String?, isCritical: Boolean) { errors += localizedMessage }
  }

  /** Feeds whole stderr lines and keeps the test tree messages the converter hands on. */
  private class Probe(properties: AppCodeOCUnitConsoleProperties) :
    AppCodeOCUnitOutputToGeneralTestEventsConverter(properties, "OCUnit", properties) {
    val events = mutableListOf<String>()

    /**
     * Each message is reduced to its kind and name by matching its text form. The !! fails the
     * test if a message's first attribute is not a name. The messages are then passed on, so the
     * processor still sees them.
     */
    override fun doProcessMessages(outputType: Key<*>?, messageVisitor: ServiceMessageVisitor?, messages: List<ServiceMessageBuilder>) {
      messages.mapTo(events) { Regex("##teamcity\\[(\\w+) name='([^']*)'").find(it.toString())!!.destructured.let { (kind, name) -> "$kind $name" } }
      super.doProcessMessages(outputType, messageVisitor, messages)
    }

    /**
     * Each line is fed as standard error, with its newline included.
     */
    fun feed(line: String) = processConsistentText(line, ProcessOutputTypes.STDERR)
  }

  @Test
  fun xctestOutputBecomesTheTestTree(@TempDir dir: Path) {
    startApplication(emptyList())
    val project = (ProjectManager.getInstance() as ProjectManagerImpl).openProject(dir)
    val configuration = AppCodeOCUnitRunConfigurationType.getInstance().configurationFactories[0]
      .createTemplateConfiguration(project) as AppCodeOCUnitRunConfiguration
    val properties = configuration.testData.createTestConsoleProperties(DefaultRunExecutor(), DefaultExecutionTarget.INSTANCE)
      as AppCodeOCUnitConsoleProperties
    val recorder = Recorder()
    // The processor is set before any line is fed, so it receives everything the converter
    // produces.
    val converter = Probe(properties).apply { setProcessor(recorder) }

    // The outer "All tests" suite, the summary line and the blank line make no tree events. The
    // assertion line becomes the failure of testFails.
    listOf(
      "Test Suite 'All tests' started at 2026-12-17 10:00:00.000\n",
      "Test Suite 'MathTests' started at 2026-12-17 10:00:00.001\n",
      "Test Case '-[MathTests testAdds]' started.\n",
      "app log line\n",
      "Test Case '-[MathTests testAdds]' passed (0.012 seconds).\n",
      "Test Case '-[MathTests testFails]' started.\n",
      "/src/MathTests.m:25: error: -[MathTests testFails] : ((1 == 2) is true) failed\n",
      "Test Case '-[MathTests testFails]' failed (0.003 seconds).\n",
      "Test Suite 'MathTests' finished at 2026-12-17 10:00:00.020\n",
      "Executed 2 tests, with 1 failure (0 unexpected) in 0.015 (0.016) seconds\n",
      "\n",
      "Test Suite 'All tests' finished at 2026-12-17 10:00:00.021\n",
    ).forEach { converter.feed(it) }

    // Only the inner suite opens a suite node. Each test case gives a start and a finish, and the
    // failed one also gives a testFailed before its finish.
    assertEquals(listOf("testSuiteStarted MathTests",
                        "testStarted testAdds", "testFinished testAdds",
                        "testStarted testFails", "testFailed testFails", "testFinished testFails",
                        "testSuiteFinished MathTests"), converter.events)
    // From "/src/MathTests.m:25: error: -[MathTests testFails] : ((1 == 2) is true) failed", the
    // file, line and method prefix are stripped, leaving the text after " : ".
    assertEquals(listOf("((1 == 2) is true) failed"), recorder.errors, "the assertion message is the failure")
    assertEquals(listOf("app log line\n"), recorder.uncaptured, "only the app's own output reaches the console")
  }
}
