/*
 * Builds the notification texts from `vcpkg` console output in two steps: `VcpkgOutputParser`
 * turns the captured text into update or package objects, and `VcpkgPackageManagerTextUtils`
 * renders those objects as lines. The expected strings join lines with the platform separator, so
 * the tests pass on any OS. An optional constructor argument caps how many packages are listed.
 */
package com.jetbrains.cidr.packagemanager.vcpkg.utils

import com.jetbrains.cidr.packagemanager.vcpkg.VCPKGTripletPackage
import com.jetbrains.cidr.packagemanager.vcpkg.parser.VcpkgOutputParser
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

/** The notification texts the executor builds from the output of `vcpkg update` and `vcpkg install`. */
class VcpkgPackageManagerTextUtilsTest {
  /**
   * Expected texts are built with the platform separator; a literal "\n" would only match on
   * systems whose separator is "\n".
   */
  private val nl = System.lineSeparator()

  @Test
  fun updateOutputBecomesUpgradeList() {
    val output = """
      Using local portfile versions. To update the local portfiles, use `git pull`.
      The following packages differ from their port versions:
          fmt:x64-linux                  9.1.0#1 -> 10.2.1
          zlib:x64-linux                 1.2.13 -> 1.3.1#2
      To update these packages and all dependencies, run
        ./vcpkg upgrade
    """.trimIndent()
    val updates = VcpkgOutputParser.parseUpdateConsoleOutput(output)
    // Each update becomes "name:triplet: old -> new", the lines are joined by the separator, and
    // no separator trails the last one.
    assertEquals("fmt:x64-linux: 9.1.0#1 -> 10.2.1${nl}zlib:x64-linux: 1.2.13 -> 1.3.1#2",
                 VcpkgPackageManagerTextUtils().getPackagesWithUpdate(updates))
    // Output with no package lines gives no updates, so the text is empty.
    assertEquals("", VcpkgPackageManagerTextUtils().getPackagesWithUpdate(VcpkgOutputParser.parseUpdateConsoleOutput("No packages need updating.")))
  }

  @Test
  fun installOutputListsRequestedPackagesInBoldAndCutsTheRest() {
    val output = """
      Computing installation plan...
      The following packages will be built and installed:
        * vcpkg-cmake:x64-linux@2024-04-23
          zlib[core]:x64-linux@1.3.1#1
      The following packages are already installed:
          fmt:x64-linux@10.2.1
      Installing 1/2 vcpkg-cmake:x64-linux@2024-04-23...
      zlib provides CMake targets:
    """.trimIndent()
    val installed = VcpkgOutputParser.parseInstallConsoleOutput(output)
    // Names keep the order of the plan: the packages to build first, then those already installed.
    // The "*" marker and "[core]" are dropped, and the "Installing" line and later lines add
    // nothing.
    assertEquals(listOf("vcpkg-cmake", "zlib", "fmt"), installed.map { it.name })
    // With a cap of 2, only the first two of the three packages are listed, and the rest are
    // counted as "and 3 - 2 = 1 more". The third lambda picks the lines set in bold, here only
    // zlib.
    val text = VcpkgPackageManagerTextUtils(2).getListOfPackagesOnOutput(installed, { "$it" }, { it.name == "zlib" })
    // The text starts with a separator, and the feature list is absent from the rendered zlib
    // line.
    assertEquals("${nl}vcpkg-cmake:x64-linux 2024-04-23$nl<b>zlib:x64-linux 1.3.1#1</b>${nl}and 1 more", text)
  }

  @Test
  fun removeOutputGivesEachPackageOnce() {
    val output = """
      The following packages will be removed:
          zlib:x64-linux
      Removing 1/1 zlib:x64-linux
    """.trimIndent()
    // zlib appears in both the plan and the "Removing" line but is returned only once.
    assertEquals(listOf("zlib:x64-linux"), VcpkgOutputParser.parseRemoveConsoleOutput(output).map { "$it" })
    // An empty list still yields the leading separator.
    assertEquals(nl, VcpkgPackageManagerTextUtils().getListOfPackagesOnOutput(emptyList<VCPKGTripletPackage>(), { "$it" }))
  }
}
