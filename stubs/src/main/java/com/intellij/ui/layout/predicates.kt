// Stand-in for the host platform's ComponentPredicate operators: not().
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
