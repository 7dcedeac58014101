/*
 * Checks ordering and revealability of `Attribute` values built over a 32-bit `INT` domain type,
 * whose third argument `true` contrasts with the unrevealable `HIDDEN` type.
 */
package com.jetbrains.sourceglider.atttributes

import com.jetbrains.sourceglider.domains.DomainType
import com.jetbrains.sourceglider.utils.PrettyName
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Test

class AttributeTest {
  private val ints = DomainType("INT", 32, true)

  /**
   * Defaults give a located attribute: path `a.c`, position 1.
   */
  private fun attr(key: String, path: String? = "a.c", pos: Int = 1) = Attribute(key, ints, path, pos, 1, PrettyName(key))

  @Test
  fun numericKeysSortByValueWithInfinitiesAtTheClampAndNamesLast() {
    val sorted = listOf("x", "10", "+inf", "-inf", "9999999999", "2", "b").map { attr(it) }.sorted().map { it.key }
    // `sorted` is stable, so `9999999999`, which ties with `+inf`, stays after it as in the input.
    // Names follow all numbers, in alphabetical order.
    assertEquals(listOf("-inf", "2", "10", "+inf", "9999999999", "b", "x"), sorted)
    // an out-of-range number ties with +inf
    assertEquals(0, attr("9999999999").compareTo(attr("+inf")))
  }

  @Test
  fun onlyLocatedAttributesOfRevealableTypesCanBeRevealed() {
    assertFalse(attr("1", path = null).isRevealable)
    assertFalse(attr("1", pos = -1).isRevealable)
    assertFalse(Attribute("1", DomainType("HIDDEN", 1, false), "a.c", 1, 1, PrettyName("1")).isRevealable)
    assertEquals(true, attr("1").isRevealable)
  }
}
