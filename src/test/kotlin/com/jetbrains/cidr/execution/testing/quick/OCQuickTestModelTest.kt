/*
 * Builds Quick test models from chains of path elements and checks three things: the tree shape,
 * the generated method names, and the focus filter that keeps only focused examples.
 */
package com.jetbrains.cidr.execution.testing.quick

import com.jetbrains.cidr.execution.testing.quick.OCQuickTestModel.NodeChain
import com.jetbrains.cidr.execution.testing.quick.OCQuickTestModel.PathElement
import com.jetbrains.cidr.execution.testing.quick.OCQuickTestModel.QuickGroupNode
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class OCQuickTestModelTest {
  /**
   * Only the description and the focus flag vary. The other two arguments are always null and
   * false.
   */
  private fun element(description: String, focused: Boolean = false) = PathElement(description, null, focused, false)

  /**
   * Lists method names two levels down: each child of the root is cast to a group, and the names
   * of its children are flattened in order.
   */
  private fun methodNames(model: OCQuickTestModel) =
    model.getRootNode().getChildren().flatMap { (it as QuickGroupNode).getChildren() }.map { it.data.methodName }

  @Test
  fun `examples nest under their groups, are named as Quick names test methods, and focus keeps only focused ones`() {
    val root = element("CalculatorSpec")
    val math = element("math")
    val chains = listOf(NodeChain(listOf(root, math, element("adds 2+2"))),
                        NodeChain(listOf(root, math, element("divides", focused = true))))

    // The first element names the spec class, so "math" is the root's only child. Method names
    // join group and example with a double underscore, and both the space and the "+" in "adds
    // 2+2" become "_".
    val model = OCQuickTestModel.createTestModel("CalculatorSpec", false, chains, false)
    assertEquals("math", model.getRootNode().getChildren().single().data.presentableName)
    assertEquals(listOf("math__adds_2_2", "math__divides"), methodNames(model))
    // With the last argument true, the unfocused example "adds 2+2" is left out.
    assertEquals(listOf("math__divides"), methodNames(OCQuickTestModel.createTestModel("CalculatorSpec", false, chains, true)))
  }
}
