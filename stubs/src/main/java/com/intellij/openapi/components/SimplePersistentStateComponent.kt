// Stand-in for the host platform's SimplePersistentStateComponent: a persistent component whose state is a BaseState it keeps.
package com.intellij.openapi.components

abstract class SimplePersistentStateComponent<T : BaseState>(initialState: T) : PersistentStateComponent<T> {
  @Volatile
  private var myState: T = initialState

  override fun getState(): T = myState

  override fun loadState(state: T) {
    myState = state
  }
}
