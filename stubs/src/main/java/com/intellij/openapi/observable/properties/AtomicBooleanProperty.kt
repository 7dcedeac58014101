// Stand-in for the host platform's AtomicBooleanProperty: an observable boolean.
package com.intellij.openapi.observable.properties

class AtomicBooleanProperty(initial: Boolean) : AtomicProperty<Boolean>(initial) {
  fun set() = set(true)
}
