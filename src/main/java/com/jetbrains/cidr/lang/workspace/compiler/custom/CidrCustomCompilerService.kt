package com.jetbrains.cidr.lang.workspace.compiler.custom

import com.intellij.openapi.components.PersistentStateComponent
import com.jetbrains.cidr.lang.OCLanguageKind
import java.nio.file.Path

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

  /**
   * The first definition of the definitions file that matches the compiler executable, the language and the arguments;
   * null while the definitions are off or none matches. The file is read on each call; a file that cannot be read throws.
   */
  fun findDefinition(executable: Path, kind: OCLanguageKind, arguments: List<String>): CidrCustomCompilerDefinition? {
    if (!isEnabled() || getCustomDefinitionPath().isEmpty()) return null
    return CidrCustomCompilerDefinition.load(Path.of(getCustomDefinitionPath())).firstOrNull { it.matches(executable, kind, arguments) }
  }
}
