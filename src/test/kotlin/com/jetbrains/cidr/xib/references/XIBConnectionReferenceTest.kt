/*
 * Checks which object ID XIBActionReference and XIBOutletReference take from a connection. Each
 * IBConnection is built from a class name and, when both refs are given, an XML tag whose
 * reference sub-tags carry the key source or destination and a ref id. The class name sets the
 * connection type, and the assertions show which ref each reference reads.
 */
package com.jetbrains.cidr.xib.references

import com.intellij.psi.PsiElement
import com.intellij.psi.xml.XmlTag
import com.intellij.util.xml.DomElement
import com.intellij.util.xml.DomElementVisitor
import com.intellij.util.xml.GenericAttributeValue
import com.intellij.util.xml.reflect.AbstractDomChildrenDescription
import com.jetbrains.cidr.xib.dom.IBConnection
import com.jetbrains.cidr.xib.dom.IBObject
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import java.lang.reflect.InvocationHandler
import java.lang.reflect.Proxy

/** Which end of a XIB connection names the class whose outlet or action it is. */
class XIBConnectionReferenceTest {
  /**
   * Identity answers the Object methods; any other null answer becomes 0 for an int return type,
   * because returning null for a primitive throws.
   */
  @Suppress("UNCHECKED_CAST")
  private fun <T> proxy(type: Class<T>, answer: (String, Array<Any?>?) -> Any?): T =
    Proxy.newProxyInstance(type.classLoader, arrayOf(type), InvocationHandler { proxy, method, args ->
      when (method.name) {
        "equals" -> proxy === args!![0]
        "hashCode" -> System.identityHashCode(proxy)
        "toString" -> type.simpleName
        else -> answer(method.name, args) ?: if (method.returnType == Int::class.javaPrimitiveType) 0 else null
      }
    }) as T

  /**
   * A reference sub-tag that answers getAttributeValue for key and ref; any other attribute name
   * gives null.
   */
  private fun reference(key: String, ref: String): XmlTag = proxy(XmlTag::class.java) { m, args ->
    when (m) {
      "getName" -> "reference"
      "getAttributeValue" -> mapOf("key" to key, "ref" to ref)[args!![0]]
      else -> null
    }
  }

  /** A connection of the class between the two refs; without refs it has no XML tag. */
  private fun connection(ibClass: String, source: Int? = null, destination: Int? = null) = object : IBConnection() {
    // If either ref is missing the connection has no tag at all, so there are no sub-tags to read
    // refs from.
    private val xml = if (source == null || destination == null) null else proxy(XmlTag::class.java) { m, _ ->
      if (m == "getSubTags") arrayOf(reference("source", "$source"), reference("destination", "$destination")) else null
    }
    override fun getIBClass() = proxy(GenericAttributeValue::class.java) { m, _ -> if (m == "getValue") ibClass else null } as GenericAttributeValue<String>
    override fun getId(): GenericAttributeValue<Int>? = null
    override fun getKey(): GenericAttributeValue<String>? = null
    override fun getXmlTag() = xml
    override fun getParent(): DomElement? = null
    override fun acceptChildren(visitor: DomElementVisitor) {}
    override fun getChildDescription(): AbstractDomChildrenDescription? = null
  }

  @Test
  fun actionsOfActionConnectionsLiveInTheSourceAndOutletsAlwaysInTheSource() {
    // Used only to construct the references; each of its calls returns null.
    val element = proxy(PsiElement::class.java) { _, _ -> null }
    val action = connection("IBActionConnection", 12, 34)
    val cocoaAction = connection("IBCocoaTouchEventConnection", 12, 34)
    val outlet = connection("IBCocoaTouchOutletConnection", 12, 34)

    // IBActionConnection and IBCocoaTouchEventConnection both count as ACTION.
    assertEquals(IBConnection.ConnectionType.ACTION, action.type)
    assertEquals(IBConnection.ConnectionType.ACTION, cocoaAction.type)
    assertEquals(IBConnection.ConnectionType.OUTLET, outlet.type)
    // For IBActionConnection the source ref 12 is read, for the Cocoa Touch event connection the
    // destination 34, and for the outlet the source 12.
    assertEquals(12, XIBActionReference(element).getRef(action))
    assertEquals(34, XIBActionReference(element).getRef(cocoaAction))
    assertEquals(12, XIBOutletReference(element).getRef(outlet))
    // A connection without a tag reports INT_NOT_FOUND as its source ref.
    assertEquals(IBObject.INT_NOT_FOUND, connection("IBActionConnection").sourceRef)
  }
}
