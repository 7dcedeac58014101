// Stand-in for the host platform's GraphProperty: an observable property that belongs to a PropertyGraph.
package com.intellij.openapi.observable.properties

interface GraphProperty<T> : ObservableMutableProperty<T>
