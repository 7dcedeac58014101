package com.jetbrains.cidr.execution.testing.quick

import com.jetbrains.cidr.execution.testing.quick.OCQuickTestModel.QuickGroupNode
import com.jetbrains.cidr.execution.testing.quick.OCQuickTestModel.QuickTestNode
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Test

class OCQuickTestModelTest {
  private fun data(name: String) = OCQuickNodeData(name, name, "", name, null, false)

  private val root = QuickGroupNode(null, data("Spec"), false)
  private val a = group(root, "a")
  private val a1 = test(a, "a1")
  private val a2 = test(a, "a2")
  private val b = group(root, "b")
  private val c = group(b, "c")
  private val c1 = test(c, "c1")
  private val model = OCQuickTestModel("Spec", false, root)

  private fun group(parent: QuickGroupNode, name: String) = QuickGroupNode(parent, data(name), false).also { parent.addChild(it) }
  private fun test(parent: QuickGroupNode, name: String) = QuickTestNode(parent, data(name)).also { parent.addChild(it) }

  @Test
  fun findsTestsInTreeOrderAfterTheStartNode() {
    assertSame(a2, model.findNodeByMethodName("a2", null))
    assertSame(c1, model.findNodeByMethodName("c1", a1))
    assertNull(model.findNodeByMethodName("a1", a1))
    assertNull(model.findNodeByMethodName(null, null))
  }

  @Test
  fun groupsOpenedAndClosedByATest() {
    assertEquals(listOf(a), a1.openingGroups)
    assertEquals(emptyList<Any>(), a1.closingGroups)
    assertEquals(emptyList<Any>(), a2.openingGroups)
    assertEquals(listOf(a), a2.closingGroups)
    assertEquals(listOf(b, c), c1.openingGroups)
    assertEquals(listOf(c, b), c1.closingGroups)
  }

  @Test
  fun sortedGroupsOrderChildrenByMethodName() {
    val sorted = QuickGroupNode(null, data("Spec"), true)
    for (name in listOf("b", "c", "a")) sorted.addChild(QuickTestNode(sorted, data(name)))
    assertEquals(listOf("a", "b", "c"), sorted.children.map { it.data.methodName })
  }
}
