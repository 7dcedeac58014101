/*
 * Checks the Swift expressions the debugger renderer builds to evaluate one child of a collection.
 * Each child is reached through index(startIndex, offsetBy:) with the child's offset, because
 * Swift dictionaries are not indexed by integers. An Optional collection is force-unwrapped with !
 * at every use; a plain Array is not.
 */
package com.jetbrains.swift.execution.debugger.evaluation

import com.jetbrains.cidr.execution.debugger.evaluation.CidrDictionaryEntryValue
import com.jetbrains.cidr.execution.debugger.evaluation.CidrElementValue
import com.jetbrains.cidr.execution.debugger.evaluation.CidrPhysicalValue
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class SwiftCollectionChildrenExpressionRendererTest {
  @Test
  fun `an optional dictionary's key and value children go through keys and values from the start index`() {
    val dictionary = CidrPhysicalValue("d", "Swift.Optional<Swift.Dictionary<Swift.String, Swift.Int>>", null)
    val renderer = SwiftCollectionChildrenExpressionRenderer(dictionary)

    // With the flag true, a key child goes through .keys and a value child through .values, both
    // at offset 2.
    assertEquals("d!.keys[d!.index(d!.startIndex, offsetBy: 2)]",
                 renderer.getChildEvaluationExpression(CidrElementValue("key", "Swift.String", null, 2), true))
    assertEquals("d!.values[d!.index(d!.startIndex, offsetBy: 2)]",
                 renderer.getChildEvaluationExpression(CidrElementValue("value", "Swift.Int", null, 2), true))
    // A whole entry, passed without the flag, subscripts the unwrapped dictionary itself at offset
    // 1.
    assertEquals("d![d!.index(d!.startIndex, offsetBy: 1)]",
                 renderer.getChildEvaluationExpression(CidrDictionaryEntryValue("[1]", "", null, 1)))
  }

  @Test
  fun `a plain array's element is reached by offset without unwrapping`() {
    val array = CidrPhysicalValue("self.items", "Swift.Array<Swift.Int>", null)

    assertEquals("self.items[self.items.index(self.items.startIndex, offsetBy: 0)]",
                 SwiftCollectionChildrenExpressionRenderer(array)
                   .getChildEvaluationExpression(CidrElementValue("[0]", "Swift.Int", null, 0), false))
  }
}
