/*
 * Checks the Quick event processor, which turns test start and finish events into service messages
 * using the sorted model of a Quick test object. Each test builds a fresh processor over a spec
 * with one group of two tests. A fresh one is needed because the processor keeps state between
 * calls: which group is open, and whether a pending line was seen for the running test. Method
 * names found in the model get presentable names, group suite messages and sorted location hints.
 * Names not in the model pass through as they are.
 */
package com.jetbrains.cidr.execution.testing.xctest

import com.jetbrains.cidr.execution.testing.CidrTestScopeElementImpl
import com.jetbrains.cidr.execution.testing.quick.OCQuickEventProcessor
import com.jetbrains.cidr.execution.testing.quick.OCQuickNodeData
import com.jetbrains.cidr.execution.testing.quick.OCQuickTestModel
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test

class XCTestCommonEventProcessorTest {
  /** Spec { context "works" { it "a1"; it "a2" } }, run as part of a selection, so the sorted model is used. */
  private fun processor(): OCQuickEventProcessor {
    val root = OCQuickTestModel.QuickGroupNode(null, OCQuickNodeData("Spec", "Spec", "", "", null, false), true)
    val group = OCQuickTestModel.QuickGroupNode(root, OCQuickNodeData("works", "works", "", "works", null, false), true)
    root.addChild(group)
    for (name in listOf("a2", "a1")) {
      group.addChild(OCQuickTestModel.QuickTestNode(group, OCQuickNodeData(name, "test_$name", "", name, null, false)))
    }
    // The scope names only the suite "Spec", with no test.
    val scope = CidrTestScopeElementImpl.createTestScopeElementForSuiteAndTest("Spec", null) {
      CidrTestScopeElementImpl.DefaultPropertiesGenerator(it)
    }
    // testModelSorted is set before build, so the built object carries the model the processor
    // reads.
    val testObject = OCUnitTestObjectBuilder(OCTestFrameworkTypes.QUICK, emptySet(), true, scope)
      .apply { testModelSorted = OCQuickTestModel("Spec", true, root) }
      .build()
    return OCQuickEventProcessor.create(testObject, false)
  }

  @Test
  fun groupsAreOpenedAndClosedAroundTheirTests() {
    val p = processor()
    // The first test started opens its group before itself. nodeId is the method name while name
    // is the presentable one, and the location hints end with the SORTED and FOCUS_UNFILTERED
    // markers.
    assertEquals(listOf("##teamcity[testSuiteStarted name='works' locationHint='ocunit://Spec/works/SORTED/FOCUS_UNFILTERED']",
                        "##teamcity[testStarted name='a1' nodeId='test_a1' locationHint='ocunit://Spec/a1/SORTED/FOCUS_UNFILTERED']"),
                 p.testStarted("test_a1", "Spec/test_a1").map { it.toString() })
    assertEquals(listOf("##teamcity[testFinished name='a1' duration='5']"),
                 p.testFinished("test_a1", "5", true).map { it.toString() })
    p.testStarted("test_a2", "Spec/test_a2")
    // A failed finish gives testFailed with an empty message before testFinished. Once both tests
    // of the group have finished, the group is closed.
    assertEquals(listOf("##teamcity[testFailed name='a2' message='']",
                        "##teamcity[testFinished name='a2' duration='1']",
                        "##teamcity[testSuiteFinished name='works']"),
                 p.testFinished("test_a2", "1", false).map { it.toString() })
  }

  @Test
  fun pendingStatusLineIsHiddenAndMarksTheTestIgnored() {
    val p = processor()
    p.testStarted("test_a1", "Spec/test_a1")
    // A status line for the running test that ends in [PENDING] is matched so that it can be
    // hidden. Plain output is not matched.
    assertNotNull(p.hideOutputMatcher("Test Case '-[Spec a1]' [12ab:3f] + 'a1' [PENDING]"))
    assertNull(p.hideOutputMatcher("plain output"))
    // Since its pending line was seen, the test's finish is reported as ignored, even though the
    // passed flag is true.
    assertEquals("##teamcity[testIgnored name='a1']", p.testFinished("test_a1", "0", true).first().toString())
  }

  @Test
  fun testsMissingFromTheModelKeepTheirRawNames() {
    val p = processor()
    // test_zz is not in the model, so no group is opened. The raw method name serves as the name,
    // and the location hint has no sorted markers.
    assertEquals(listOf("##teamcity[testStarted name='test_zz' nodeId='test_zz' locationHint='ocunit://Spec/test_zz']"),
                 p.testStarted("test_zz", "Spec/test_zz").map { it.toString() })
    // A pending line is not matched while the running test is missing from the model.
    assertNull(p.hideOutputMatcher("x [1a:2b] + 'zz' [PENDING]"))
  }
}
