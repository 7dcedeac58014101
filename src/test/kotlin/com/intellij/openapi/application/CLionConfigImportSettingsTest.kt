/*
 * Checks how C++ toolchain settings are migrated when a config is imported. The `CPPToolchains`
 * component is split out of `other.xml` into its own text at version 2, and `updateToolchainFile`
 * then adds a `toolSetKind` to toolchains of older versions. `importFinished` runs both steps on a
 * config directory. The first two tests call the helpers on strings, and the third goes through
 * the file system so the two steps are seen chained.
 */
package com.intellij.openapi.application

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.readText
import kotlin.io.path.writeText

class CLionConfigImportSettingsTest {
  /**
   * Old-style settings with an unrelated component beside the toolchain one. Each option maps to
   * something asserted below; for example, `useBundledCMake` false with a path becomes
   * `useCustomCMake="true"` plus `customCMakePath`.
   */
  private val oldOther = """
    <application>
      <component name="Other"/>
      <component name="CPPToolchains">
        <option name="detectedVersion" value="5"/>
        <option name="useBundledCMake" value="false"/>
        <option name="specifiedCMakeExecutablePath" value="/opt/cmake/bin/cmake"/>
        <option name="useBundledGDB" value="false"/>
        <option name="useBundledLLDB" value="false"/>
        <option name="specifiedGDBExecutablePath" value="/usr/bin/gdb"/>
        <option name="debuggers"><list><option value="/usr/bin/gdb"/></list></option>
      </component>
    </application>""".trimIndent()

  @Test
  fun toolchainsMoveOutOfOtherXmlAsVersion2() {
    // The result pairs the rewritten other.xml text with the new toolchains text; both calls here
    // pass false as the first argument.
    val migrated = CLionConfigImportSettings.doMigrateToolchainSettingsFromOther(false, oldOther)!!
    val other = migrated.first
    val toolchains = migrated.second
    assertFalse(other.contains("CPPToolchains"), other)
    assertTrue(other.contains("<component name=\"Other\""), other)
    assertTrue(toolchains.contains("<component name=\"CPPToolchains\" version=\"2\">"), toolchains)
    assertTrue(toolchains.contains("<toolchains detectedVersion=\"5\">"), toolchains)
    assertTrue(toolchains.contains("useCustomCMake=\"true\" customCMakePath=\"/opt/cmake/bin/cmake\""), toolchains)
    assertTrue(toolchains.contains("debuggerKind=\"CUSTOM_GDB\" customGDBPath=\"/usr/bin/gdb\""), toolchains)
    assertTrue(toolchains.contains("<debugger path=\"/usr/bin/gdb\""), toolchains)
    // Text without a toolchain component gives null, meaning there is nothing to migrate.
    assertNull(CLionConfigImportSettings.doMigrateToolchainSettingsFromOther(false, "<application/>"))
  }

  @Test
  fun toolSetKindFollowsHostIdUpToVersion4() {
    // Three toolchains at version 3: one with neither host nor kind, one with a `hostId`, and one
    // that already names its kind.
    val text = """
      <application><component name="CPPToolchains" version="3"><toolchains>
        <toolchain name="Local"/><toolchain name="Box" hostId="h1"/><toolchain name="W" toolSetKind="WSL"/>
      </toolchains></component></application>""".trimIndent()
    val updated = CLionConfigImportSettings.updateToolchainFile(text)!!
    assertTrue(updated.contains("name=\"Local\" toolSetKind=\"SYSTEM_UNIX_TOOLSET\""), updated)
    assertTrue(updated.contains("name=\"Box\" hostId=\"h1\" toolSetKind=\"SSH\""), updated)
    assertTrue(updated.contains("name=\"W\" toolSetKind=\"WSL\""), updated)
    // At version 4 the text needs no update, so null comes back.
    assertNull(CLionConfigImportSettings.updateToolchainFile(text.replace("version=\"3\"", "version=\"4\"")))
  }

  @Test
  fun importFinishedWritesBothFiles(@TempDir config: Path) {
    // importFinished works on options/other.xml under the config root, so the directory must exist
    // before the file is written.
    Files.createDirectories(config.resolve("options"))
    config.resolve("options/other.xml").writeText(oldOther)
    CLionConfigImportSettings().importFinished(config)
    assertFalse(config.resolve("options/other.xml").readText().contains("CPPToolchains"))
    // written as version 2, then brought up to date in the same import
    assertTrue(config.resolve("options/cpp.toolchains.xml").readText().contains("toolSetKind=\"SYSTEM_UNIX_TOOLSET\""))
  }
}
