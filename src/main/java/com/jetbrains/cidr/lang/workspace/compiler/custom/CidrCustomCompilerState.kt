/*
 * Persisted settings holding the definitions file path and an enabled flag.
 */
package com.jetbrains.cidr.lang.workspace.compiler.custom

import com.intellij.openapi.components.BaseState

class CidrCustomCompilerState : BaseState() {
  var definitionsFile: String? by string("")
  var isEnabled: Boolean by property(false)
}
