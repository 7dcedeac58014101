// Stand-in for the host platform's debug profile settings helpers: the advanced group, text checks and the JSON schema of a state.
package com.intellij.cidr.debugger.profiles

import com.intellij.openapi.ui.ValidationInfo
import com.intellij.ui.dsl.builder.Panel
import com.intellij.ui.dsl.builder.Row
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import javax.swing.JComponent

/** The group of settings most profiles keep collapsed. */
fun Panel.advancedGroup(init: Panel.() -> Unit): Row = collapsibleGroup("Advanced", init)

/** An error on [component] when the text [textGetter] gives is blank. */
fun validateNonEmptyText(component: JComponent, textGetter: () -> String?, message: String): ValidationInfo? =
  if (textGetter().isNullOrBlank()) ValidationInfo(message, component) else null

/** A JSON schema naming the properties of the state [descriptor] describes (their types are left open). */
fun generateJsonSchema(descriptor: SerialDescriptor): String {
  val properties = (0 until descriptor.elementsCount).associate { descriptor.getElementName(it) to JsonObject(emptyMap()) }
  return JsonObject(mapOf("type" to JsonPrimitive("object"), "properties" to JsonObject(properties))).toString()
}
