// Stand-in for the host platform's PropertyGraph: makes the observable properties of a wizard or settings page.
package com.intellij.openapi.observable.properties

class PropertyGraph(debugName: String? = null, isBlockPropagation: Boolean = true) {
  fun <T> property(initial: T): GraphProperty<T> = GraphPropertyImpl(initial)

  private class GraphPropertyImpl<T>(initial: T) : AtomicProperty<T>(initial), GraphProperty<T>

  /** A property whose first value is computed when it is first read. */
  fun <T> lazyProperty(initial: () -> T): GraphProperty<T> = property(initial())
}
