/*
 * Checks which documentation lookups XcodeOCDocumentationProvider produces for Objective-C
 * symbols. The symbols are reflection proxies that answer only the getters a test names.
 * candidates wraps the symbol in a declarator proxy and turns each candidate into a
 * "container.name" or "name" string paired with its entity type, so the order of lookups can be
 * compared as a list.
 */
package com.jetbrains.cidr.documentation

import com.jetbrains.cidr.documentation.search.LanguageEntityType
import com.jetbrains.cidr.lang.psi.OCSymbolDeclarator
import com.jetbrains.cidr.lang.symbols.OCSymbol
import com.jetbrains.cidr.lang.symbols.OCSymbolKind
import com.jetbrains.cidr.lang.symbols.OCSymbolWithParent
import com.jetbrains.cidr.lang.symbols.cpp.OCStructSymbol
import com.jetbrains.cidr.lang.symbols.objc.OCClassSymbol
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import java.lang.reflect.Proxy

class XcodeOCDocumentationProviderTest {
  /**
   * One interface that combines both types, so a single proxy is a struct that also has a parent.
   */
  private interface StructMember : OCStructSymbol, OCSymbolWithParent

  /**
   * Answers each call by method name. When the answer is null, a primitive boolean method gets
   * false instead, because returning null there would throw when unboxed.
   */
  private inline fun <reified T> proxy(vararg types: Class<*>, crossinline answer: (String) -> Any?): T =
    Proxy.newProxyInstance(javaClass.classLoader, arrayOf(T::class.java, *types)) { _, m, _ ->
      answer(m.name) ?: if (m.returnType == Boolean::class.javaPrimitiveType) false else null
    } as T

  private fun candidates(symbol: OCSymbol): List<Pair<String, LanguageEntityType>> {
    // The provider reaches the symbol only through getSymbol; every other getter of the declarator
    // returns null.
    val declarator = proxy<OCSymbolDeclarator<*>> { if (it == "getSymbol") symbol else null }
    return XcodeOCDocumentationProvider().collectDocumentationCandidates(declarator, null)
      .map { (if (it.containerName == null) it.name else "${it.containerName}.${it.name}") to it.languageEntityType }
  }

  @Test
  fun `a class declared with a category is looked up as the class, then the category, then the class again`() {
    val symbol = proxy<OCClassSymbol> { name ->
      when (name) {
        "getName" -> "NSString"
        "getCategoryName" -> "Drawing"
        else -> null
      }
    }
    // NSString with the category Drawing yields three lookups in order: the class, the category as
    // a CollectionGroup, and the class again.
    assertEquals(listOf("NSString" to LanguageEntityType.Class, "Drawing" to LanguageEntityType.CollectionGroup,
                        "NSString" to LanguageEntityType.Class), candidates(symbol))
  }

  @Test
  fun `a nested struct is looked up by its kind, and as class and structure when the kind does not settle it`() {
    // Builds the same nested struct with only its kind changed.
    fun struct(kind: OCSymbolKind) = proxy<StructMember> { name ->
      when (name) {
        "getName" -> "Options"
        "getKind" -> kind
        else -> null
      }
    }
    // A kind of ENUM settles the lookup on a single Enumeration, while TYPEDEF leaves two: Class
    // first, then Structure.
    assertEquals(listOf("Options" to LanguageEntityType.Enumeration), candidates(struct(OCSymbolKind.ENUM)))
    assertEquals(listOf("Options" to LanguageEntityType.Class, "Options" to LanguageEntityType.Structure),
                 candidates(struct(OCSymbolKind.TYPEDEF)))
  }
}
