/*
 * Checks how the Kiwi test model names nodes from their descriptions. Method names are capitalised
 * words joined by underscores, ids add a per-name counter, a repeated description gets a "_2"
 * suffix, and specs without a name are counted.
 */
package com.jetbrains.cidr.execution.testing.kiwi

import com.intellij.openapi.util.Couple
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class OCKiwiTestModelTest {
  @Test
  fun namesAndIdsFollowTheDescriptions() {
    val model = OCKiwiTestModel("MathSpec", false)
    val group = model.createGroupNode(model.rootNode, Couple.of("addition", "addition"))
    // The group's id is its method name followed by the counter 0.
    assertEquals("Addition", group.data.methodName)
    assertEquals("Addition0", group.data.id)

    val first = model.createTestNode(group, Couple.of("adds, two numbers", "adds, two numbers"))
    assertEquals("Addition_Adds_TwoNumbers", first.data.methodName)
    assertEquals("Addition0_Addition_Adds_TwoNumbers0", first.data.id)

    // The same description again bumps the id counter to 1, while the method name gets the suffix
    // "_2".
    val repeated = model.createTestNode(group, Couple.of("adds, two numbers", "adds, two numbers"))
    assertEquals("Addition_Adds_TwoNumbers_2", repeated.data.methodName)
    assertEquals("Addition0_Addition_Adds_TwoNumbers1", repeated.data.id)
  }

  @Test
  fun unnamedSpecsAreCountedAndNamesEscaped() {
    val model = OCKiwiTestModel("MathSpec", false)
    // The tab in the description is written escaped in the presentable name, as backslash and t.
    val group = model.createGroupNode(model.rootNode, Couple.of("edge\tcases", "edge\tcases"))
    assertEquals("edge\\tcases", group.data.presentableName)
    // A null name marks an unnamed spec. Its method name is the group's method name plus a
    // trailing underscore, and the tab is dropped from it.
    val unnamed = model.createTestNode(group, Couple.of(null, "unnamed it 1"))
    group.addChild(unnamed)
    assertEquals("Edgecases_", unnamed.data.methodName)
    assertEquals(1, OCKiwiTestModel.getUnnamedSpecsCount(group))
  }
}
