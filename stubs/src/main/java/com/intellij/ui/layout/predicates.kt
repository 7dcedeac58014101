// Stand-in for the host platform's ComponentPredicate operators: not(), and().
@file:JvmName("ComponentPredicates")
package com.intellij.ui.layout

fun ComponentPredicate.not(): ComponentPredicate {
  val that = this
  return object : ComponentPredicate() {
    override fun invoke(): Boolean = !that()

    override fun addListener(listener: (Boolean) -> Unit) {
      that.addListener { listener(!it) }
    }
  }
}

/** True while both predicates are true. */
infix fun ComponentPredicate.and(other: ComponentPredicate): ComponentPredicate {
  val that = this
  return object : ComponentPredicate() {
    override fun invoke(): Boolean = that() && other()

    override fun addListener(listener: (Boolean) -> Unit) {
      that.addListener { listener(invoke()) }
      other.addListener { listener(invoke()) }
    }
  }
}

/** True while the text of the component satisfies the predicate. */
fun javax.swing.text.JTextComponent.enteredTextSatisfies(predicate: (String) -> Boolean): ComponentPredicate {
  val component = this
  return object : ComponentPredicate() {
    override fun invoke(): Boolean = predicate(component.text)

    override fun addListener(listener: (Boolean) -> Unit) {
      component.document.addDocumentListener(object : javax.swing.event.DocumentListener {
        override fun insertUpdate(e: javax.swing.event.DocumentEvent) = listener(invoke())
        override fun removeUpdate(e: javax.swing.event.DocumentEvent) = listener(invoke())
        override fun changedUpdate(e: javax.swing.event.DocumentEvent) = listener(invoke())
      })
    }
  }
}
