/*
 * Checks that SortedCollectionComboBoxModel keeps its items in comparator order and drops repeats.
 * By default, repeats are the items the comparator finds equal. A custom equality function can
 * decide what counts as a repeat instead, and allowDuplicates keeps every copy.
 */
package com.jetbrains.cidr.ui

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class SortedCollectionComboBoxModelTest {
  private fun SortedCollectionComboBoxModel<String>.items() = (0 until size).map { getElementAt(it) }

  @Test
  fun `elements stay sorted and equal ones are added once`() {
    val model = SortedCollectionComboBoxModel<String>(naturalOrder())
    model.add("b")
    // Repeats are dropped both within one addAll call ("c" twice) and against items already in the
    // model ("b", and later "a").
    model.addAll(listOf("c", "a", "c", "b"))
    model.add("a")
    assertEquals(listOf("a", "b", "c"), model.items())
  }

  @Test
  fun `a custom equality decides what counts as a repeat, unless duplicates are allowed`() {
    // With this equality, "b" repeats "B" and "A" repeats "a". The first occurrence of each stays,
    // so the result is a, B.
    val ignoringCase = SortedCollectionComboBoxModel<String>(String.CASE_INSENSITIVE_ORDER, { a, b -> a.equals(b, ignoreCase = true) })
    ignoringCase.addAll(listOf("B", "a", "b", "A"))
    assertEquals(listOf("a", "B"), ignoringCase.items())

    val duplicates = SortedCollectionComboBoxModel<String>(naturalOrder(), allowDuplicates = true)
    duplicates.addAll(listOf("b", "a", "b"))
    assertEquals(listOf("a", "b", "b"), duplicates.items())
  }
}
