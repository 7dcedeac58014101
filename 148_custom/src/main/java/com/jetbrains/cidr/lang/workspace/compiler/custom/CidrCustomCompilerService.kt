package com.jetbrains.cidr.lang.workspace.compiler.custom

import com.intellij.openapi.components.PersistentStateComponent

/**
 * The project's custom compiler settings: whether the YAML definition is used and the path of that
 * file, kept in the persisted [CidrCustomCompilerState].
 */
class CidrCustomCompilerService : PersistentStateComponent<CidrCustomCompilerState> {
  private var myState = CidrCustomCompilerState()

  override fun getState(): CidrCustomCompilerState = myState

  override fun loadState(state: CidrCustomCompilerState) {
    myState = state
  }

  fun isEnabled(): Boolean = myState.isEnabled

  fun getCustomDefinitionPath(): String = myState.definitionsFile ?: ""

  fun setParameters(enabled: Boolean, path: String) {
    myState.isEnabled = enabled
    myState.definitionsFile = path
  }
}
