/*
 * Builds small storyboard trees from Tag objects backed by proxies and checks where
 * SBOutletReference and SBActionReference look for the member they name. A Tag's constructor sets
 * each child's parent, so the outer Tag must be constructed, even when no variable holds it, for
 * the inner one to have ancestors. A reference is made from an attribute value whose parent chain
 * leads back to its tag. An outlet is looked up in the custom class of the element that wraps its
 * connections. An action is looked up in the custom class of the element under objects whose id
 * matches its destination.
 */
package com.jetbrains.cidr.xib.references

import com.intellij.psi.PsiElement
import com.intellij.psi.xml.XmlAttribute
import com.intellij.psi.xml.XmlAttributeValue
import com.intellij.psi.xml.XmlTag
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test
import java.lang.reflect.InvocationHandler
import java.lang.reflect.Proxy

/** Storyboard connections find the class that owns the outlet or action from the document around them. */
class StoryboardConnectionReferenceTest {
  /** A storyboard tag made by the test; its PSI answers name, attributes, sub-tags and parent. */
  private class Tag(val name: String, val attributes: Map<String, String>, val children: List<Tag> = emptyList()) {
    /**
     * Set by the enclosing Tag's init; stays null for a root.
     */
    var parent: Tag? = null

    init {
      children.forEach { it.parent = this }
    }

    /**
     * Lazy so that each Tag has exactly one XmlTag proxy, keeping identity equality when the same
     * tag is reached as a parent and as a child.
     */
    val psi: XmlTag by lazy {
      proxy(XmlTag::class.java) { method, args ->
        when (method) {
          "getName" -> name
          "getAttributeValue" -> attributes[args!![0]]
          "getSubTags" -> children.map { it.psi }.toTypedArray()
          "getChildren" -> children.map { it.psi }.toTypedArray<PsiElement>()
          "getParentTag", "getParent" -> parent?.psi
          else -> null
        }
      }
    }

    /**
     * The value's parent is an XmlAttribute whose parent is this tag's PSI, giving upward walks
     * the path value, attribute, tag. Each call builds new proxies.
     */
    fun attributeValue(attr: String): XmlAttributeValue {
      val attribute = proxy(XmlAttribute::class.java) { m, _ ->
        when (m) {
          "getName" -> attr
          "getValue" -> attributes[attr]
          "getParent" -> psi
          else -> null
        }
      }
      return proxy(XmlAttributeValue::class.java) { m, _ ->
        when (m) {
          "getValue" -> attributes[attr]
          "getParent" -> attribute
          else -> null
        }
      }
    }
  }

  companion object {
    @Suppress("UNCHECKED_CAST")
    private fun <T> proxy(type: Class<T>, answer: (String, Array<Any?>?) -> Any?): T =
      Proxy.newProxyInstance(type.classLoader, arrayOf(type), InvocationHandler { proxy, method, args ->
        when {
          // Default interface methods run their own bodies, so helpers built on the answered
          // methods still work.
          method.isDefault -> InvocationHandler.invokeDefault(proxy, method, *(args ?: emptyArray()))
          method.name == "hashCode" -> System.identityHashCode(proxy)
          method.name == "equals" -> proxy === args!![0]
          method.name == "toString" -> type.simpleName
          else -> answer(method.name, args) ?: when (method.returnType) {
            Int::class.javaPrimitiveType -> 0
            Boolean::class.javaPrimitiveType -> false
            else -> null
          }
        }
      }) as T
  }

  @Test
  fun outletResolvesInTheCustomClassOfTheObjectOwningTheConnections() {
    val outlet = Tag("outlet", mapOf("property" to "titleLabel", "destination" to "lbl"))
    // Constructed only to become the outlet's ancestor: the outlet sits in connections directly
    // inside viewController.
    Tag("viewController", mapOf("id" to "vc", "customClass" to "MainViewController"),
        listOf(Tag("connections", emptyMap(), listOf(outlet))))
    val reference = SBOutletReference(outlet.attributeValue("property"))
    // The outlet is searched in the viewController's custom class, two levels up, and the symbol
    // is the property attribute.
    assertEquals("MainViewController", reference.whereToSearchMember())
    assertEquals("titleLabel", reference.symbolName)

    val plain = Tag("outlet", mapOf("property" to "view"))
    Tag("view", mapOf("id" to "v"), listOf(Tag("connections", emptyMap(), listOf(plain))))
    // A view with no customClass attribute gives null.
    assertNull(SBOutletReference(plain.attributeValue("property")).whereToSearchMember())
  }

  @Test
  fun actionResolvesInTheCustomClassOfItsDestinationAnywhereUnderObjects() {
    val action = Tag("action", mapOf("selector" to "buttonTapped:", "destination" to "target"))
    // The destination target is nested inside a placeholder rather than being a direct child of
    // objects, and it is still found.
    Tag("objects", emptyMap(), listOf(
      Tag("button", mapOf("id" to "b"), listOf(Tag("connections", emptyMap(), listOf(action)))),
      Tag("placeholder", mapOf("id" to "x"),
          listOf(Tag("viewController", mapOf("id" to "target", "customClass" to "TargetController"))))))
    assertEquals("TargetController", SBActionReference(action.attributeValue("selector")).whereToSearchMember())

    val noDestination = Tag("action", mapOf("selector" to "tap:"))
    Tag("objects", emptyMap(), listOf(noDestination))
    // With no destination attribute there is nothing to look up, so the result is null.
    assertNull(SBActionReference(noDestination.attributeValue("selector")).whereToSearchMember())

    val outsideObjects = Tag("action", mapOf("selector" to "tap:", "destination" to "target"))
    Tag("scene", emptyMap(), listOf(outsideObjects))
    // Under scene instead of objects, the same destination yields null.
    assertNull(SBActionReference(outsideObjects.attributeValue("selector")).whereToSearchMember())
  }
}
