// Stand-in for the host platform's observable property operations (com.intellij.openapi.observable.util):
// properties computed from others, which follow them.
package com.intellij.openapi.observable.util

import com.intellij.openapi.Disposable
import com.intellij.openapi.observable.properties.ObservableProperty
import com.intellij.openapi.observable.properties.ObservableMutableProperty
import com.intellij.openapi.observable.properties.transform as transformBothWays

private class TransformedProperty<S, T>(private val sources: List<ObservableProperty<*>>, private val compute: () -> T) : ObservableProperty<T> {
  override fun get(): T = compute()

  override fun afterChange(listener: (T) -> Unit) = afterChange(null, listener)

  override fun afterChange(parentDisposable: Disposable?, listener: (T) -> Unit) {
    sources.forEach { source -> source.afterChange(parentDisposable) { listener(compute()) } }
  }
}

fun <S, T> ObservableProperty<S>.transform(transform: (S) -> T): ObservableProperty<T> =
  TransformedProperty<S, T>(listOf(this)) { transform(get()) }

fun <T> ObservableProperty<T>.isNull(): ObservableProperty<Boolean> = transform { it == null }

fun <T> ObservableProperty<T>.isNotNull(): ObservableProperty<Boolean> = transform { it != null }

operator fun ObservableProperty<Boolean>.not(): ObservableProperty<Boolean> = transform { !it }

infix fun ObservableProperty<Boolean>.and(other: ObservableProperty<Boolean>): ObservableProperty<Boolean> =
  TransformedProperty<Boolean, Boolean>(listOf(this, other)) { get() && other.get() }

infix fun ObservableProperty<Boolean>.or(other: ObservableProperty<Boolean>): ObservableProperty<Boolean> =
  TransformedProperty<Boolean, Boolean>(listOf(this, other)) { get() || other.get() }

/** Keeps the text component's text and the property in step. */
fun <T : javax.swing.text.JTextComponent> T.bind(property: com.intellij.openapi.observable.properties.ObservableMutableProperty<String>): T {
  text = property.get()
  property.afterChange { if (text != it) text = it }
  document.addDocumentListener(object : javax.swing.event.DocumentListener {
    private fun changed() {
      if (property.get() != text) property.set(text)
    }

    override fun insertUpdate(e: javax.swing.event.DocumentEvent) = changed()
    override fun removeUpdate(e: javax.swing.event.DocumentEvent) = changed()
    override fun changedUpdate(e: javax.swing.event.DocumentEvent) = changed()
  })
  return this
}
fun <S, T> ObservableMutableProperty<S>.transform(map: (S) -> T, backwardMap: (T) -> S): ObservableMutableProperty<T> =
  transformBothWays(map, backwardMap)
