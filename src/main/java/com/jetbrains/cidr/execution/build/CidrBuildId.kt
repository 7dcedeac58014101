package com.jetbrains.cidr.execution.build

import java.util.concurrent.atomic.AtomicLong

/** Identifies one run of a build; each [create] call gives a new id. */
data class CidrBuildId(val id: Long) {
  override fun toString(): String = "CidrBuildId($id)"

  companion object {
    private val counter = AtomicLong()

    @JvmStatic
    fun create(): CidrBuildId = CidrBuildId(counter.incrementAndGet())
  }
}
