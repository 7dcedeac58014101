/*
 * Checks that the lazy named symbol collection, given a name, hands its processor only the symbols
 * with exactly that name, in list order and duplicates included, and that a null name hands over
 * every symbol, unnamed ones too.
 */
package com.jetbrains.cidr.lang.symbols.symtable

import com.jetbrains.cidr.lang.symbols.OCLazyNamedSymbol
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class OCLazyNamedSymbolCollectionImplTest {
  private class Sym(private val name: String?) : OCLazyNamedSymbol {
    override fun getNameOrNull(): String? = name
  }

  /**
   * Collects the name of each symbol passed to the processor; the processor always returns true,
   * so it never cuts the walk short itself.
   */
  private fun OCLazyNamedSymbolCollectionImpl.names(name: String?): List<String?> {
    val result = mutableListOf<String?>()
    process({ result.add(it.nameOrNull); true }, name)
    return result
  }

  @Test
  fun looksUpByNameAndSkipsUnnamed() {
    val collection = OCLazyNamedSymbolCollectionImpl(listOf(Sym("a"), Sym("b"), Sym("a"), Sym("<unnamed>"), Sym(null)))
    assertEquals(listOf("a", "a"), collection.names("a"))
    assertEquals(listOf("b"), collection.names("b"))
    // A symbol literally named "<unnamed>" exists, yet looking that name up yields nothing.
    assertEquals(emptyList<String?>(), collection.names("<unnamed>"))
    assertEquals(listOf("a", "b", "a", "<unnamed>", null), collection.names(null))
  }
}
