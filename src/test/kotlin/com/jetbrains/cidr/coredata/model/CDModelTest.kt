/*
 * Builds a fake Core Data DOM model whose children are visited through acceptChildren, then checks
 * CDModel.getEntity lookup by name and the entity's link back to its model. The children mix
 * entities with and without names, a non-entity element, and a duplicate name, so the lookup must
 * filter by type, skip null names and return the first match.
 */
package com.jetbrains.cidr.coredata.model

import com.intellij.psi.xml.XmlTag
import com.intellij.util.xml.DomElement
import com.intellij.util.xml.DomElementVisitor
import com.intellij.util.xml.GenericAttributeValue
import com.intellij.util.xml.reflect.AbstractDomChildrenDescription
import com.jetbrains.cidr.coredata.model.dom.CDEntity
import com.jetbrains.cidr.lang.symbols.objc.OCClassSymbol
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Test

class CDModelTest {
  /**
   * An attribute value holding a fixed object. Its string form is the object's toString, or null
   * when the object is null.
   */
  private class Value<T>(private val value: T?) : GenericAttributeValue<T> {
    override fun getValue(): T? = value
    override fun getStringValue(): String? = value?.toString()
    override fun getXmlTag(): XmlTag? = null
    override fun getParent(): DomElement? = null
    override fun acceptChildren(visitor: DomElementVisitor) {}
    override fun getChildDescription(): AbstractDomChildrenDescription? = null
  }

  /**
   * acceptChildren hands each child to the visitor in list order, so the children list decides
   * which match getEntity finds first.
   */
  private class Model(val children: MutableList<DomElement> = mutableListOf()) : CDModel() {
    override fun getXmlTag(): XmlTag? = null
    override fun getParent(): DomElement? = null
    override fun acceptChildren(visitor: DomElementVisitor) = children.forEach { visitor.visitDomElement(it) }
    override fun getChildDescription(): AbstractDomChildrenDescription? = null
  }

  /**
   * getParent returns the given model, which is what person.model must resolve to. The class
   * symbol is always an empty value.
   */
  private class Entity(private val model: Model, private val name: String?) : CDEntity() {
    override fun getName(): GenericAttributeValue<String> = Value(name)
    override fun getOCClass(): GenericAttributeValue<OCClassSymbol> = Value(null)
    override fun getXmlTag(): XmlTag? = null
    override fun getParent(): DomElement = model
    override fun acceptChildren(visitor: DomElementVisitor) {}
    override fun getChildDescription(): AbstractDomChildrenDescription? = null
  }

  @Test
  fun entityIsFoundByNameAndKnowsItsModel() {
    val model = Model()
    val unnamed = Entity(model, null)
    val person = Entity(model, "Person")
    // The order is deliberate: an unnamed entity, a non-entity value whose string is Person, the
    // expected entity, then a second Person entity that must not be returned.
    model.children += listOf(unnamed, Value("Person"), person, Entity(model, "Person"))

    assertSame(person, model.getEntity("Person"))
    assertNull(model.getEntity("Car"))
    assertSame(model, person.model)
  }
}
