/*
 * Builds IBRecordsGroup DOM elements by hand from reflective proxies and checks the object-ID
 * pairs the group reads from them. A group gets its key and its children, visited in order through
 * acceptChildren. The key alone decides its role. The children are two parallel arrays (keys
 * first, then values), optionally followed by keyed strings that carry one key and one value each.
 */
package com.jetbrains.cidr.xib.dom

import com.intellij.psi.PsiElement
import com.intellij.psi.xml.XmlTag
import com.intellij.psi.xml.XmlTagValue
import com.intellij.psi.xml.XmlText
import com.intellij.util.xml.DomElement
import com.intellij.util.xml.DomElementVisitor
import com.intellij.util.xml.GenericAttributeValue
import com.intellij.util.xml.reflect.AbstractDomChildrenDescription
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test
import java.lang.reflect.InvocationHandler
import java.lang.reflect.Proxy

/** The flattened-properties group of a XIB archive maps object IDs to custom class names. */
class IBRecordsGroupTest {
  /**
   * Object methods are answered by identity so that proxies can act as map keys. Any other call
   * goes to answer, and a null result becomes 0 for an int return type, because a null returned
   * for a primitive throws on unboxing.
   */
  @Suppress("UNCHECKED_CAST")
  private fun <T> proxy(type: Class<T>, answer: (String) -> Any?): T =
    Proxy.newProxyInstance(type.classLoader, arrayOf(type), InvocationHandler { proxy, method, args ->
      when (method.name) {
        "equals" -> proxy === args!![0]
        "hashCode" -> System.identityHashCode(proxy)
        "toString" -> type.simpleName
        else -> answer(method.name) ?: if (method.returnType == Int::class.javaPrimitiveType) 0 else null
      }
    }) as T

  /**
   * Answers getText and getValue with the same string.
   */
  private fun text(value: String): XmlText = proxy(XmlText::class.java) { if (it == "getText" || it == "getValue") value else null }

  /** A tag with the given name whose content is the text, if any; an empty one has no text elements, as `<string/>`. */
  private fun tag(name: String, content: String? = null, vararg children: XmlTag): XmlTag = proxy(XmlTag::class.java) {
    // getValue returns a nested proxy: its getTextElements is empty when the content is null or
    // empty, and its other calls return the content, or an empty string for null.
    when (it) {
      "getName" -> name
      "getSubTags" -> arrayOf(*children)
      "getValue" -> proxy(XmlTagValue::class.java) { m ->
        if (m == "getTextElements") (if (content.isNullOrEmpty()) emptyArray() else arrayOf(text(content))) else content ?: ""
      }
      else -> null
    }
  }

  private fun attribute(value: String?): GenericAttributeValue<String> = proxy(GenericAttributeValue::class.java) {
    if (it == "getValue") value else null
  } as GenericAttributeValue<String>

  /**
   * A null entry becomes an integer tag instead of a string tag, putting a non-string element at
   * that index.
   */
  private fun array(vararg strings: String?) =
    object : IBFlattenPropertiesNSArray() {
      private val xml = tag("array", null, *strings.map { if (it == null) tag("integer", "1") else tag("string", it) }.toTypedArray())
      // Class NSArray with no id or key; the content sits only in the XML tag's sub-tags.
      override fun getIBClass() = attribute("NSArray")
      override fun getId(): GenericAttributeValue<Int>? = null
      override fun getKey() = attribute(null)
      override fun getXmlTag() = xml
      override fun getParent(): DomElement? = null
      override fun acceptChildren(visitor: DomElementVisitor) {}
      override fun getChildDescription(): AbstractDomChildrenDescription? = null
    }

  /**
   * A keyed string whose key is an objectId.property path and whose tag text is the value.
   */
  private fun keyedString(key: String, value: String) =
    object : IBStringWithKey() {
      private val xml = tag("string", value)
      override fun getIBClass() = attribute(null)
      override fun getId(): GenericAttributeValue<Int>? = null
      override fun getKey() = attribute(key)
      override fun getXmlTag() = xml
      override fun getParent(): DomElement? = null
      override fun acceptChildren(visitor: DomElementVisitor) {}
      override fun getChildDescription(): AbstractDomChildrenDescription? = null
    }

  private fun group(key: String, vararg children: DomElement) =
    object : IBRecordsGroup() {
      override fun getIBClass() = attribute("NSMutableDictionary")
      override fun getId(): GenericAttributeValue<Int>? = null
      override fun getKey() = attribute(key)
      override fun getXmlTag(): XmlTag? = null
      override fun getParent(): DomElement? = null
      // Children are exposed only through this visit, in the order given; the group has no XML tag
      // of its own.
      override fun acceptChildren(visitor: DomElementVisitor) = children.forEach(visitor::visitDomElement)
      override fun getChildDescription(): AbstractDomChildrenDescription? = null
    }

  /**
   * Results are compared by text so expectations can be plain strings, and a null element stays
   * null.
   */
  private fun Map<Int, PsiElement?>.texts() = mapValues { it.value?.text }

  @Test
  fun parallelArraysPairKeysWithValuesAndKeyedStringsOverrideThem() {
    // Keys take the form objectId.property, and only the CustomClassName keys end up in the map.
    val keys = array("12.CustomClassName", "12.IBPluginDependency", "15.CustomClassName", "20.CustomClassName")
    val values = array("MainController", "com.apple.InterfaceBuilder", "ListView", null)
    // The keyed string comes after the arrays and names object 15 again.
    val group = group("flattenedProperties", keys, values, keyedString("15.CustomClassName", "TableView"))

    assertEquals(IBRecordsGroup.Role.FLATTEN_PROPERTIES, group.role)
    // 12 pairs with MainController, and the IBPluginDependency key at index 1 is left out. 15
    // takes TableView from the keyed string over ListView from the array. 20, paired with an
    // integer element, maps to null instead of being dropped.
    assertEquals(mapOf(12 to "MainController", 15 to "TableView", 20 to null), group.customClassNamesByObjectIDs!!.texts())
  }

  @Test
  fun arraysOfDifferentLengthsArePairedNotAtAllAndRolesComeFromTheKey() {
    // Two keys against one value: the map is empty rather than pairing the first key with the only
    // value.
    val group = group("flattenedProperties", array("12.CustomClassName", "13.CustomClassName"), array("MainController"))
    assertEquals(emptyMap<Int, String?>(), group.customClassNamesByObjectIDs!!.texts())

    // These groups have no children, so the role comes from the key alone; an unknown key has no
    // role.
    assertEquals(IBRecordsGroup.Role.CONNECTION_RECORDS, group("connectionRecords").role)
    assertEquals(IBRecordsGroup.Role.OBJECT_RECORDS, group("objectRecords").role)
    assertNull(group("somethingElse").role)
  }

  @Test
  fun anEmptyStringValueKeepsTheArraysAligned() {
    // The empty value is a string tag with no text elements, yet it still takes index 0, so
    // ListView pairs with object 15.
    val group = group("flattenedProperties", array("12.IBUserLabel", "15.CustomClassName"), array("", "ListView"))
    assertEquals(mapOf(15 to "ListView"), group.customClassNamesByObjectIDs!!.texts())
  }
}
