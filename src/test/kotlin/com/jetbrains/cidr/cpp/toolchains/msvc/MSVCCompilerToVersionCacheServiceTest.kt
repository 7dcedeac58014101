/*
 * Checks how MSVC compiler paths are decoded. getCompilerVersion reads the host and target folders
 * and, when there is one, the tools version folder from a cl.exe path, and returns null for a
 * non-MSVC path. MSVCArch.fromString accepts the x64 spelling and throws on unknown names.
 */
package com.jetbrains.cidr.cpp.toolchains.msvc

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class MSVCCompilerToVersionCacheServiceTest {
  @Test
  fun compilerPathGivesArchitectureAndToolsVersion() {
    val service = MSVCCompilerToVersionCacheService()
    // Host folder Hostx64 with target x86 gives AMD64_X86, and the folder after MSVC gives the
    // version.
    assertEquals(MSVCArchAndVersion(MSVCArch.AMD64_X86, "14.38.33130"),
                 service.getCompilerVersion("C:\\VS\\VC\\Tools\\MSVC\\14.38.33130\\bin\\Hostx64\\x86\\cl.exe"))
    // With no MSVC version folder the version is null, and the lower-case hostx64 still matches.
    assertEquals(MSVCArchAndVersion(MSVCArch.AMD64, null), service.getCompilerVersion("D:\\llvm\\bin\\hostx64\\x64\\cl.exe"))
    assertNull(service.getCompilerVersion("/usr/bin/cc"))
  }

  @Test
  fun archNamesParseBothSpellings() {
    assertEquals(MSVCArch.AMD64_ARM64, MSVCArch.fromString("x64_arm64"))
    // toString uses the amd64 spelling even for a value parsed from x64.
    assertEquals("amd64_arm64", MSVCArch.AMD64_ARM64.toString())
    assertThrows<IllegalArgumentException> { MSVCArch.fromString("sparc") }
  }
}
