/*
 * Checks the documentation lookups XcodeSwiftDocumentationProvider builds for Swift declarations,
 * using reflection proxies that answer only the getters a test names. A method's lookup name is
 * put together from its name and its parameters' external labels, with its containing type as the
 * container. A module is looked up under a documented name rather than its own, and a global
 * variable under its plain name. candidates reduces each result to a [name, container, entity
 * type] list so that null containers compare directly.
 */
package com.jetbrains.cidr.documentation

import com.intellij.idea.startApplication
import com.jetbrains.cidr.documentation.search.LanguageEntityType
import com.jetbrains.swift.codeinsight.resolve.SwiftSymbolResult
import com.jetbrains.swift.psi.SwiftDeclarationKind
import com.jetbrains.swift.psi.SwiftFunctionDeclaration
import com.jetbrains.swift.psi.SwiftIdentifierPattern
import com.jetbrains.swift.psi.SwiftSymbolDeclarator
import com.jetbrains.swift.psi.types.SwiftFunctionDomainType
import com.jetbrains.swift.psi.types.SwiftFunctionType
import com.jetbrains.swift.symbols.SwiftFunctionSymbol
import com.jetbrains.swift.symbols.SwiftModuleSymbol
import com.jetbrains.swift.symbols.SwiftSymbol
import com.jetbrains.swift.symbols.SwiftTypeSymbol
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import java.lang.reflect.Proxy

class XcodeSwiftDocumentationProviderTest {
  /**
   * Unnamed getters answer null, and primitive boolean getters answer false, because returning
   * null there would throw when unboxed.
   */
  private inline fun <reified T> proxy(crossinline answer: (String) -> Any?): T =
    Proxy.newProxyInstance(javaClass.classLoader, arrayOf(T::class.java)) { _, m, _ ->
      answer(m.name) ?: if (m.returnType == Boolean::class.javaPrimitiveType) false else null
    } as T

  private fun candidates(element: SwiftSymbolDeclarator) =
    XcodeSwiftDocumentationProvider().collectDocumentationCandidates(element, null)
      .map { listOf(it.name, it.containerName, it.languageEntityType) }

  /**
   * A parameter with the given external label, or no label when null; its resolve result wraps a
   * symbol whose every getter returns null.
   */
  private fun parameter(label: String?) = proxy<SwiftFunctionDomainType.ParameterItem> { name ->
    when (name) {
      "getExternalName" -> label
      "getResolveResult" -> SwiftSymbolResult(proxy<SwiftSymbol> { null })
      else -> null
    }
  }

  @Test
  fun `a method is looked up by its labels in its type, a module by its documented name, a global variable by its name`() {
    startApplication(emptyList())
    val point = proxy<SwiftTypeSymbol> { name ->
      when (name) {
        "getName" -> "Point"
        "getDeclarationKind" -> SwiftDeclarationKind.structDeclaration
        else -> null
      }
    }
    // Two parameters: one labelled "to" and one without a label.
    val domain = proxy<SwiftFunctionDomainType> { if (it == "getItems") listOf(parameter("to"), parameter(null)) else null }
    val method = proxy<SwiftFunctionSymbol> { name ->
      when (name) {
        "getName" -> "move"
        "getDeclarationKind" -> SwiftDeclarationKind.method
        "getContainingTypeSymbol" -> point
        "getSwiftDeclaredType" -> proxy<SwiftFunctionType> { if (it == "getDomain") domain else null }
        else -> null
      }
    }
    // The name is built from "move" and the labels, with an unlabelled parameter written as "_":
    // move(to:_:). The container is taken from the containing type Point, and the method kind maps
    // to InstanceMethod.
    assertEquals(listOf(listOf("move(to:_:)", "Point", LanguageEntityType.InstanceMethod)),
                 candidates(proxy<SwiftFunctionDeclaration> { if (it == "getSwiftSymbol") method else null }))

    val module = proxy<SwiftModuleSymbol> { if (it == "getName") "Swift" else null }
    // A module named Swift is looked up as SwiftStandardLibrary, with no container, as an
    // EntityCollection.
    assertEquals(listOf(listOf("SwiftStandardLibrary", null, LanguageEntityType.EntityCollection)),
                 candidates(proxy<SwiftSymbolDeclarator> { if (it == "getSwiftSymbol") module else null }))

    val variable = proxy<SwiftIdentifierPattern> { name ->
      when (name) {
        "getName" -> "counter"
        "getDeclarationKind" -> SwiftDeclarationKind.globalVariable
        else -> null
      }
    }
    // A global variable is looked up under its own name, with no container.
    assertEquals(listOf(listOf("counter", null, LanguageEntityType.GlobalVariable)), candidates(variable))
  }
}
