package com.jetbrains.cidr.documentation.db.json

import kotlin.jvm.internal.Ref
import org.xml.sax.Attributes

private class ParameterDeclarationXmlHandler(private val isInsideParameter: Ref.BooleanRef,
                             private val isInsideParameterLabel: Ref.BooleanRef,
                             private val isInsideParameterName: Ref.BooleanRef,
                             private val parameterName: Ref.ObjectRef<StringBuilder>,
                             private val result: MutableList<String>,
                             private val parameterLabel: Ref.ObjectRef<StringBuilder>) : Xcode8XmlDocDecoder.XcodeDefaultXmlHandler() {
  override fun startElement(uri: String?, localName: String?, qName: String?, attributes: Attributes?) {
    when (qName) {
      "decl.var.parameter" -> isInsideParameter.element = true
      "decl.var.parameter.name" -> isInsideParameterName.element = true
      "decl.var.parameter.argument_label" -> isInsideParameterLabel.element = true
    }
  }

  override fun endElement(uri: String?, localName: String?, qName: String?) {
    when (qName) {
      "decl.var.parameter" -> {
        // The parameter name wins over the argument label; a parameter with neither adds nothing
        // to the result, so the result may hold fewer entries than there are parameters.
        if (!parameterName.element.isEmpty()) {
          result.add(parameterName.element.toString())
        }
        else if (!parameterLabel.element.isEmpty()) {
          result.add(parameterLabel.element.toString())
        }
        isInsideParameter.element = false
        // Fresh builders are installed so text from this parameter never leaks into the next one.
        parameterLabel.element = StringBuilder()
        parameterName.element = StringBuilder()
      }
      "decl.var.parameter.name" -> isInsideParameterName.element = false
      "decl.var.parameter.argument_label" -> isInsideParameterLabel.element = false
    }
  }

  override fun characters(ch: CharArray?, start: Int, length: Int) {
    // Text outside a parameter element is ignored; inside one, only text nested in a label or name
    // element is collected.
    if (ch == null || !isInsideParameter.element) {
      return
    }
    // Both flags are checked independently, so text inside a name nested in a label would be
    // appended to both builders.
    if (isInsideParameterLabel.element) {
      parameterLabel.element.append(ch, start, length)
    }
    if (isInsideParameterName.element) {
      parameterName.element.append(ch, start, length)
    }
  }
}
