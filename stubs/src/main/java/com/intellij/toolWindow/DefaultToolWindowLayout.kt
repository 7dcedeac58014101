// Stand-in for the host platform's default tool-window layout API: products say which tool windows stand on which stripe.
package com.intellij.toolWindow

interface DefaultToolWindowLayoutExtension {
  fun buildV1Layout(builder: DefaultToolWindowLayoutBuilder)
  fun buildV2Layout(builder: DefaultToolWindowLayoutBuilder)
}

/** The stripes of a layout, each with the tool windows put on it. */
class DefaultToolWindowLayoutBuilder {
  val left: DefaultToolWindowStripeBuilder = DefaultToolWindowStripeBuilder()
  val right: DefaultToolWindowStripeBuilder = DefaultToolWindowStripeBuilder()
  val bottom: DefaultToolWindowStripeBuilder = DefaultToolWindowStripeBuilder()
}

class DefaultToolWindowStripeBuilder {
  val ids: MutableList<String> = mutableListOf()

  fun addOrUpdate(id: String) {
    if (id !in ids) ids.add(id)
  }
}
