/*
 * Persisted custom compiler settings: definitions path (default empty), enabled flag (default
 * false).
 */
package com.jetbrains.cidr.lang.workspace.compiler.custom

import com.intellij.openapi.components.BaseState

class CidrCustomCompilerState : BaseState() {

  var definitionsFile: String? by string("")
  var isEnabled by property(false)
}
