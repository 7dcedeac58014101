/*
 * Drives the Google Test output converter through a probe subclass and a recording events
 * processor. It checks how single output lines are classified, how a fed run reports text outside
 * tests and finishes, and how known test names build the test tree before any output arrives. A
 * last test checks which nodes of an existing console tree are marked ignored: tests named as
 * disabled, tests under a disabled suite, and the suites holding them.
 */
package com.jetbrains.cidr.execution.testing.google

import com.intellij.execution.process.ProcessOutputTypes
import com.intellij.execution.testframework.TestConsoleProperties
import com.intellij.execution.testframework.sm.runner.GeneralTestEventsProcessor
import com.intellij.execution.testframework.sm.runner.SMTestProxy
import com.intellij.execution.testframework.sm.runner.ui.SMTRunnerConsoleView
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Key
import com.jetbrains.cidr.execution.testing.CidrFromTagInLineToGeneralTestEventsConverter.Attr
import com.jetbrains.cidr.execution.testing.CidrFromTagInLineToGeneralTestEventsConverter.getTimeInMs
import com.jetbrains.cidr.execution.testing.google.CidrGoogleOutputToGeneralTestEventsConverter.Tag
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import jetbrains.buildServer.messages.serviceMessages.ServiceMessageVisitor
import java.lang.reflect.Proxy

/**
 * The project proxy answers null to every call; it only serves as the project the console
 * properties are created with.
 */
private fun properties(): TestConsoleProperties {
  val project = Proxy.newProxyInstance(Project::class.java.classLoader, arrayOf(Project::class.java)) { _, _, _ -> null } as Project
  return object : TestConsoleProperties(project, "gtest") {}
}

class CidrGoogleOutputToGeneralTestEventsConverterTest {
  /**
   * Records only the events the tests check: uncaptured text, tree nodes as one line each, and
   * counts of reporter attaches and tree ends.
   */
  private class Recorder : GeneralTestEventsProcessor() {
    val uncaptured = mutableListOf<String>()
    val treeNodes = mutableListOf<String>()
    var attached = 0
    var treeEnded = 0
    override fun onUncapturedOutput(text: String, outputType: Key<*>?) { uncaptured += text }
    override fun onTestsReporterAttached() { attached++ }
    override fun onBuildTreeEnded() { treeEnded++ }
    override fun onSuiteTreeNodeAdded(isSuite: Boolean, testName: String, locationHint: String?, metainfo: String?, id: String, parentNodeId: String) {
      // Each node line gives the kind, name, location hint and id, then the parent id after a
      // less-than sign.
      treeNodes += "${if (isSuite) "suite" else "test"} $testName $locationHint $id<$parentNodeId"
    }
  }

  /** Reaches the converter's protected parse result and line entry. */
  private class Probe(linkers: List<CidrGoogleTestLinker>?, console: SMTRunnerConsoleView = SMTRunnerConsoleView()) :
    CidrGoogleOutputToGeneralTestEventsConverter("gtest", properties(), console, linkers) {
    class Parsed(val tag: Tag, private val attrs: Map<Attr, String?>) {
      fun getAttr(attr: Attr) = attrs[attr]
    }

    /**
     * Copies every attribute of the parse result into a map keyed by attribute.
     */
    fun read(line: String): Parsed = parse(line).let { t -> Parsed(t.tag, Attr.entries.associateWith { t.getAttr(it) }) }

    /**
     * Hands a line to the converter as standard output, with a visitor that does nothing.
     */
    fun feed(line: String) = processServiceMessages(line, ProcessOutputTypes.STDOUT, object : ServiceMessageVisitor {})
  }

  private fun converter(linkers: List<CidrGoogleTestLinker>?) = Probe(linkers)

  @Test
  fun parsesTheLinesOfARun() {
    val c = converter(null)
    assertEquals(Tag.MODULE_START, c.read("[==========] Running 2 tests from 1 test suite.\n").tag)
    c.read("[----------] 2 tests from Math\n").let {
      assertEquals(Tag.SUITE_START, it.tag)
      assertEquals("Math", it.getAttr(Attr.NAME))
    }
    // an end line is a test end only after a RUN line; before, it is plain text
    c.read("[  FAILED  ] Math.Adds (3 ms)\n").let {
      assertEquals(Tag.INFO, it.tag)
      assertEquals("[  FAILED  ] Math.Adds (3 ms)\n", it.getAttr(Attr.MESSAGE))
    }
    assertEquals("Math.Adds", c.read("[ RUN      ] Math.Adds\n").getAttr(Attr.NAME))
    // Text before the FAILED marker becomes the message with a newline, and the time 1,234 ms
    // reads as 1234.
    c.read("prefix text[  FAILED  ] Math.Adds (1,234 ms)\n").let {
      assertEquals(Tag.TEST_END, it.tag)
      assertEquals("FAILED", it.getAttr(Attr.SUCCEEDED))
      assertEquals("Math.Adds", it.getAttr(Attr.NAME))
      assertEquals("prefix text\n", it.getAttr(Attr.MESSAGE))
      assertEquals(1234L, getTimeInMs(it.getAttr(Attr.TIME)))
    }
    c.read("[==========] 2 tests from 1 test suite ran. (5 ms total)\n").let {
      assertEquals(Tag.MODULE_END, it.tag)
      // The module-end time is kept with its unit, as 5 ms.
      assertEquals("5 ms", it.getAttr(Attr.TIME))
    }
    assertEquals(Tag.FINAL_STATUS, c.read("[  PASSED  ] 1 test.\n").tag)
  }

  @Test
  fun textOutsideTestsIsUncapturedAndTheModuleEndClosesEverything() {
    val c = converter(null)
    val recorder = Recorder()
    c.setProcessor(recorder)
    listOf(
      "Running main() from gtest_main.cc\n",
      "[==========] Running 1 test from 1 test suite.\n",
      "[----------] 1 test from Math\n",
      "[ RUN      ] Math.Adds\n",
      "inside the test\n",
      "[==========] 1 test from 1 test suite ran. (0 ms total)\n",
      "[  FAILED  ] Math.Adds\n", // the final summary is no output
      "  YOU HAVE 1 DISABLED TEST\n",
    ).forEach { c.feed(it) }

    assertEquals(1, recorder.attached)
    // The module end marks the converter finished, even though the final summary is still to come.
    assertTrue(c.myFinished)
    // Only the line before the module start and the trailing note are uncaptured; the line inside
    // the test and the summary line are not.
    assertEquals(listOf("Running main() from gtest_main.cc\n", "  YOU HAVE 1 DISABLED TEST\n"), recorder.uncaptured)
  }

  @Test
  fun linkersPrebuildTheTree() {
    val linkers = listOf(CidrGoogleTestLinker.parseTestOut("Math.Adds")!!,
                         CidrGoogleTestLinker.parseTestOut("Inst/Param.Works/1, where GetParam() = 7")!!)
    val recorder = Recorder()
    // Setting the processor is enough to build the tree from the linkers; no output is fed.
    converter(linkers).setProcessor(recorder)

    // Ids nest by path: each node's parent id is its own id minus its last segment, rooted at 0. A
    // parameterized name splits into a prefix, a suite, an order suite named by the parameter
    // text, and the test.
    assertEquals(listOf(
      "suite Math gtest://suite:Math 0/suite:Math<0",
      "test Adds gtest://suite:Math/test:Adds 0/suite:Math/test:Adds<0/suite:Math",
      "suite Inst gtest://prefix:Inst 0/prefix:Inst<0",
      "suite Param gtest://prefix:Inst/suite:Param 0/prefix:Inst/suite:Param<0/prefix:Inst",
      "suite GetParam() = 7 gtest://prefix:Inst/suite:Param/order:1/orderName:GetParam() = 7 0/prefix:Inst/suite:Param/order:1<0/prefix:Inst/suite:Param",
      "test Works gtest://prefix:Inst/suite:Param/order:1/test:Works/orderName:GetParam() = 7 0/prefix:Inst/suite:Param/order:1/test:Works<0/prefix:Inst/suite:Param/order:1",
    ), recorder.treeNodes)
    // The tree build ends once for all the linkers together.
    assertEquals(1, recorder.treeEnded)
  }

  @Test
  fun disabledTestsAndSuitesOfDisabledTestsAreIgnored() {
    val console = SMTRunnerConsoleView()
    // Makes a proxy node that is a suite exactly when it has children.
    fun node(name: String, url: String, vararg children: SMTestProxy) =
      SMTestProxy(name, children.isNotEmpty(), url).also { n -> children.forEach { n.addChild(it) } }
    val disabledTest = node("DISABLED_Slow", "gtest://suite:Math/test:DISABLED_Slow")
    val math = node("Math", "gtest://suite:Math", disabledTest)
    val liveTest = node("Works", "gtest://suite:Live/test:Works")
    val live = node("Live", "gtest://suite:Live", liveTest)
    val underDisabledSuite = node("Any", "gtest://suite:DISABLED_Old/test:Any")
    val old = node("DISABLED_Old", "gtest://suite:DISABLED_Old", underDisabledSuite)
    listOf(math, live, old).forEach { console.resultsViewer.testsRootNode.addChild(it) }

    // Only the disabled Math test is given as a linker, yet the DISABLED_Old suite and its test
    // are marked as well.
    Probe(listOf(CidrGoogleTestLinker.parseTestOut("Math.DISABLED_Slow")!!), console).setProcessor(Recorder())

    // The order is the disabled test and its suite, then the live test and its suite, then the
    // test under the disabled suite and that suite.
    assertEquals(listOf(true, true, false, false, true, true),
                 listOf(disabledTest, math, liveTest, live, underDisabledSuite, old).map { it.isIgnored })
  }
}
