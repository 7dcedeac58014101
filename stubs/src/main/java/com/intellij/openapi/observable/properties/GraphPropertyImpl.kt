// Stand-in for the host platform's GraphPropertyImpl: a property of a PropertyGraph whose first value
// is computed when it is made.
package com.intellij.openapi.observable.properties

class GraphPropertyImpl<T>(initial: () -> T) : AtomicProperty<T>(initial()), GraphProperty<T> {
  companion object {
    fun <T> PropertyGraph.graphProperty(initial: () -> T): GraphProperty<T> = GraphPropertyImpl(initial)
  }
}
