/*
 * Tests how the vcpkg package manager builds its list and search commands and parses their output.
 * Most tests pass a function in place of running vcpkg: it records the command-line builder it
 * receives and answers with canned stdout and an exit code. The result is read from the returned
 * status and from the manager's cached properties. One test runs the stubs/vcpkg-root script as a
 * real process.
 */
package com.jetbrains.cidr.packagemanager.vcpkg

import com.intellij.execution.configurations.GeneralCommandLine
import com.intellij.execution.process.CapturingProcessHandler
import com.intellij.execution.process.ProcessOutput
import com.jetbrains.cidr.execution.CidrRunProcessUtil
import com.jetbrains.cidr.packagemanager.vcpkg.execution.ProcessCommandLineBuilder
import com.jetbrains.cidr.packagemanager.vcpkg.execution.ProcessCommandLineType
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test
import java.nio.file.Path

class VCPKGPackageManagerTest {
  /**
   * JUnit's default lifecycle creates a new instance for each test method, so the install root set
   * in one test is absent from the others.
   */
  private val manager = VCPKGPackageManager("main", Path.of("/opt/vcpkg"))

  /**
   * Each call appends the builder to seen and answers with the given stdout, an empty stderr, the
   * exit code, and flags saying it neither timed out nor was cancelled.
   */
  private fun answering(stdout: String, exitCode: Int = 0, seen: MutableList<ProcessCommandLineBuilder> = mutableListOf()) =
    { builder: ProcessCommandLineBuilder -> seen += builder; ProcessOutput(stdout, "", exitCode, false, false) }

  @Test
  fun installedListRunsListAndGroupsThePackagesByTriplet() {
    manager.installRoot.set("/tmp/installed")
    val seen = mutableListOf<ProcessCommandLineBuilder>()
    // zlib appears under two triplets with port versions 0 and 2, fmt has no desc field, and
    // zlib's second entry has an empty one.
    val json = """[{"package_name":"zlib","version":"1.3","port_version":"0","triplet":"x64-linux","desc":["A compression","library"]},
                   {"package_name":"zlib","version":"1.3","port_version":"2","triplet":"x64-mingw-dynamic","desc":[]},
                   {"package_name":"fmt","version":"10.1.1","port_version":"0","triplet":"x64-linux"}]"""
    val status = manager.installedList(answering(json, seen = seen))

    val builder = seen.single()
    assertEquals(ProcessCommandLineType.VCPKG, builder.commandLineType)
    // The root and install root go in as --vcpkg-root and --x-install-root, and --x-json asks for
    // the JSON reply shown above.
    assertEquals(listOf("list", "--x-json", "--vcpkg-root=${Path.of("/opt/vcpkg")}", "--x-install-root=/tmp/installed"), builder.parameters)
    // This is the first command the fresh manager builds, and its execution id is 1.
    assertEquals(1L, builder.executionId)
    // Port version 0 is left out and a non-zero one is appended after #: 1.3, then 1.3#2.
    assertEquals(listOf("1.3", "1.3#2", "10.1.1"), status.result!!.map { it.version.toString() })
    val installed = manager.installedPackages.get()!!
    // Both zlib triplets are grouped under the one name.
    assertEquals(setOf("x64-linux", "x64-mingw-dynamic"), installed.getValue("zlib").first.keys)
    // The desc lines are joined with a newline, and the empty desc of the second zlib entry does
    // not replace them.
    assertEquals("A compression\nlibrary", installed.getValue("zlib").second)
  }

  @Test
  fun aNonZeroExitCodeIsAProblemCarryingTheOutput() {
    // Exit code 2 gives a status with no result and a problem holding the whole stdout.
    val status = manager.installedList(answering("error: no vcpkg here", exitCode = 2))
    assertNull(status.result)
    assertEquals("error: no vcpkg here", status.problem!!.fullOutput)
    // The cached installed packages also stay unset.
    assertNull(manager.installedPackages.get())
  }

  @Test
  fun searchOutputThatIsNotJsonIsReadAsTextRows() {
    // Rows are read as name, version and description. An indented line continues the previous
    // description, and the <unknown> row is dropped. A lone name gets no version, a word that is
    // not a version ("latest") joins the description, and the outdated-results note ends the list.
    val text = """
      zlib            1.3#1        A compression library
       that continues here
      <unknown> row
      nameonly
      boost-asio      latest       Asio is a library
      The result may be outdated. Run `git pull` to get the latest results.
      ignored         1.0          after the note
    """.trimIndent()
    val packages = manager.allPackages(answering(text)).result!!

    // Sorted by name, and the row after the note is absent.
    assertEquals(listOf("boost-asio", "nameonly", "zlib"), packages.map { it.name })
    val zlib = packages.last()
    assertEquals("1.3#1", zlib.version.toString())
    assertEquals("A compression library that continues here", zlib.description)
    assertNull(packages.first().version)
    assertEquals("latest Asio is a library", packages.first().description)
    assertNotNull(manager.packages.get())
  }

  @Test
  fun searchReadsTheJsonTheVcpkgStandInPrints() {
    // Resolved against the working directory of the test run.
    val root = Path.of("stubs/vcpkg-root").toAbsolutePath()
    val standIn = VCPKGPackageManager("stand-in", root)
    // Run as the executor runs a command without a toolchain environment: no timeout (0).
    val packages = standIn.allPackages { builder ->
      val commandLine = GeneralCommandLine().withExePath(root.resolve("vcpkg").toString())
        .withParameters(builder.parameters).withWorkDirectory(builder.workDirectory)
      CidrRunProcessUtil.runProcess(CapturingProcessHandler(commandLine), null, 0)
    }.result!!

    // Sorted here, so the order of the script's reply does not matter.
    assertEquals(listOf("fmt", "vcpkg-cmake", "zlib"), packages.map { it.name }.sorted())
    // fmt's version with port version 2 prints as 10.2.1#2.
    assertEquals("10.2.1#2", packages.single { it.name == "fmt" }.version.toString())
  }
}
