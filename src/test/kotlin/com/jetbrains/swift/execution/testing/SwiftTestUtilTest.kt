/*
 * Checks how SwiftTestUtil.getTestObjectKeyForSymbol keys Swift test symbols, using interface
 * proxies that answer only the getters they name. A test method declared in an extension is
 * expected to get the location of the class the extension resolves to. The extension itself gets
 * that class with no method, and an extension that resolves to nothing gets null.
 */
package com.jetbrains.swift.execution.testing

import com.jetbrains.cidr.execution.testing.xctest.OCTestCommonUtil
import com.jetbrains.swift.symbols.SwiftClassSymbol
import com.jetbrains.swift.symbols.SwiftExtensionSymbol
import com.jetbrains.swift.symbols.SwiftFunctionSymbol
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test
import java.lang.reflect.Proxy

class SwiftTestUtilTest {
  /**
   * reified makes T::class.java usable. Each call is routed by method name alone, and unanswered
   * methods return null.
   */
  private inline fun <reified T> proxy(crossinline answer: (String) -> Any?): T =
    Proxy.newProxyInstance(javaClass.classLoader, arrayOf(T::class.java)) { _, m, _ -> answer(m.name) } as T

  @Test
  fun `a test in an extension is keyed by the extended class, and an extension of nothing known has no key`() {
    val suite = proxy<SwiftClassSymbol> { if (it == "getName") "CalculatorTests" else null }
    val extension = proxy<SwiftExtensionSymbol> { if (it == "resolveBaseTypeSymbol") suite else null }
    val test = proxy<SwiftFunctionSymbol> { name ->
      when (name) {
        "getName" -> "testAdd"
        "getContainingTypeSymbol" -> extension
        else -> null
      }
    }
    assertEquals(OCTestCommonUtil.getLocation("CalculatorTests", "testAdd"), SwiftTestUtil.getTestObjectKeyForSymbol(test, null))
    assertEquals(OCTestCommonUtil.getLocation("CalculatorTests", null), SwiftTestUtil.getTestObjectKeyForSymbol(extension, null))
    // This proxy returns null for every call, so its base type resolves to nothing.
    assertNull(SwiftTestUtil.getTestObjectKeyForSymbol(proxy<SwiftExtensionSymbol> { null }, null))
  }
}
