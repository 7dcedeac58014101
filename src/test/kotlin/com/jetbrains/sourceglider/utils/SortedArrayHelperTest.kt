/*
 * Checks `SortedArrayHelper` on the sorted array `1, 3, 5`: insertion index, lookup that misses,
 * and deletion with its error for an absent element.
 */
package com.jetbrains.sourceglider.utils

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class SortedArrayHelperTest {
  private val set: Array<Comparable<*>> = arrayOf(1, 3, 5)

  @Test
  fun `insert position and deletion in a sorted array`() {
    // `4` goes between `3` and `5`, at index 2; `9` goes past the end, at index 3, the array size.
    assertEquals(2, SortedArrayHelper.getBestPosition(set, 4))
    assertEquals(3, SortedArrayHelper.getBestPosition(set, 9))
    assertEquals(-1, SortedArrayHelper.getPosition(set, 4))
    // Deleting `3` leaves `1, 5`; `Integer::class.java` gives the element type of the result
    // array.
    assertEquals(listOf(1, 5), SortedArrayHelper.deleteElement(set, 3, Integer::class.java).toList())
    val e = assertThrows<IllegalArgumentException> { SortedArrayHelper.deleteElement(set, 4, Integer::class.java) }
    assertEquals("The element to delete is not in the array", e.message)
  }
}
