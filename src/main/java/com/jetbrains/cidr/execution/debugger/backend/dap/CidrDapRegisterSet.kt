package com.jetbrains.cidr.execution.debugger.backend.dap

import com.jetbrains.cidr.execution.debugger.backend.LLRegisterSet

/**
 * A register set the adapter reports as a variable of the registers scope; [variablesReference] lists its registers.
 * A group ([isGroup]) holds the registers of sub-groups the adapter reports, [variables] once they are read.
 */
internal class CidrDapRegisterSet(
  name: String,
  val variablesReference: Int,
  val isGroup: Boolean,
  val variables: List<CidrDapVariable>? = null,
) : LLRegisterSet(name, variables?.map { it.name } ?: emptyList()) {

  /**
   * This set with the registers of [other] appended; a set without read registers adds none.
   */
  fun combine(other: CidrDapRegisterSet): CidrDapRegisterSet {
    val combined = variables.orEmpty() + other.variables.orEmpty()
    return CidrDapRegisterSet(name, variablesReference, isGroup, combined)
  }
}
