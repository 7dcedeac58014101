/*
 * Lets a test skip itself unless the toolset kind of the current C++ test environment matches, or
 * does not match, a chosen kind. Each check calls JUnit's Assume, so a mismatch marks the test as
 * skipped rather than failed. The kind comes from a supplier that is invoked on every check, so it
 * is read when the check runs, not when the object is built. Instances come only from
 * assumeToolSetKind.
 */
package com.jetbrains.cidr.assumptions

import com.jetbrains.cidr.cpp.CPPTestUtil
import com.jetbrains.cidr.cpp.toolchains.CPPToolSet
import org.junit.Assume

/**
 * The constructor is private, so every instance reads the kind from
 * CPPTestUtil.testCPPEnvironment.
 */
class ToolSetKindAssumption private constructor(private val myToolSetKindSupplier: () -> CPPToolSet.Kind) {
  fun isWSL() = Assume.assumeTrue("WSL only", myToolSetKindSupplier() === CPPToolSet.Kind.WSL)
  fun isCygwin() = Assume.assumeTrue("Cygwin only", myToolSetKindSupplier() === CPPToolSet.Kind.CYGWIN)
  fun isDocker() = Assume.assumeTrue("Docker only", myToolSetKindSupplier() === CPPToolSet.Kind.DOCKER)
  fun isMSVC() = Assume.assumeTrue("MSVC only", myToolSetKindSupplier() === CPPToolSet.Kind.MSVC)
  fun isMinGW() = Assume.assumeTrue("MinGW only", myToolSetKindSupplier() === CPPToolSet.Kind.MINGW)
  fun isSsh() = Assume.assumeTrue("Ssh only", myToolSetKindSupplier() === CPPToolSet.Kind.SSH)
  /**
   * Passes for either system toolset, Windows or Unix.
   */
  fun isSystem(): Unit = Assume.assumeTrue(
    "System only", myToolSetKindSupplier() in setOf(
    CPPToolSet.Kind.SYSTEM_WINDOWS_TOOLSET,
    CPPToolSet.Kind.SYSTEM_UNIX_TOOLSET
  )
  )

  fun isSystemWindows() = Assume.assumeTrue("SystemWindows only", myToolSetKindSupplier() === CPPToolSet.Kind.SYSTEM_WINDOWS_TOOLSET)
  fun isSystemUnix() = Assume.assumeTrue("SystemUnix only", myToolSetKindSupplier() === CPPToolSet.Kind.SYSTEM_UNIX_TOOLSET)
  /**
   * Relies on the kind's own isRemoteLike flag instead of naming kinds here.
   */
  fun isRemoteLike() = Assume.assumeTrue("remote-like only", myToolSetKindSupplier().isRemoteLike)
  fun isNotWSL() = Assume.assumeTrue("not for WSL", myToolSetKindSupplier() !== CPPToolSet.Kind.WSL)
  fun isNotSsh() = Assume.assumeTrue("not for Ssh", myToolSetKindSupplier() !== CPPToolSet.Kind.SSH)
  fun isNotCygwin() = Assume.assumeTrue("not for Cygwin", myToolSetKindSupplier() !== CPPToolSet.Kind.CYGWIN)
  fun isNotDocker() = Assume.assumeTrue("not for Docker", myToolSetKindSupplier() !== CPPToolSet.Kind.DOCKER)
  fun isNotMSVC() = Assume.assumeTrue("not for MSVC", myToolSetKindSupplier() !== CPPToolSet.Kind.MSVC)
  fun isNotMinGW() = Assume.assumeTrue("not for MinGW", myToolSetKindSupplier() !== CPPToolSet.Kind.MINGW)

  /**
   * Uses assumeFalse, so the test is skipped when the kind is remote-like.
   */
  fun isNotRemoteLike() = Assume.assumeFalse("not for remote-like", myToolSetKindSupplier().isRemoteLike)

  companion object {
    // @JvmStatic lets Java tests call ToolSetKindAssumption.assumeToolSetKind() without going
    // through Companion.
    @JvmStatic
    fun assumeToolSetKind(): ToolSetKindAssumption {
      return ToolSetKindAssumption { CPPTestUtil.testCPPEnvironment.toolSet.kind }
    }
  }
}
