package com.jetbrains.cidr.execution.debugger.memory

import com.intellij.openapi.actionSystem.AnAction

/**
 * What a kind of memory view document lets the user choose (for a hex dump, the bytes per line): it sets the
 * document up and gives the actions that change the choice.
 */
interface CidrMemoryDocOptions {
  fun configure(memoryDoc: CidrMemoryDoc<*>) {}

  fun getOptionActions(memoryDoc: CidrMemoryDoc<*>): List<AnAction> = emptyList()

  companion object {
    @JvmField
    val DEFAULT: CidrMemoryDocOptions = object : CidrMemoryDocOptions {}
  }
}
