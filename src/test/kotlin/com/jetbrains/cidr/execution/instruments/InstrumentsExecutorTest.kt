/*
 * Checks that the Instruments path comes from the made-up Xcode set up in the temporary directory,
 * and that the executor keeps the bundled profile icon and the id "Instruments" even when that
 * Xcode carries an .icns file.
 */
package com.jetbrains.cidr.execution.instruments

import com.jetbrains.cidr.xcode.selectMadeUpXcodeWithIosSdk
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File

class InstrumentsExecutorTest {
  @Test
  fun profilesWithTheSelectedXcodesInstrumentsAndItsIconElseTheBundledOne(@TempDir dir: File) {
    selectMadeUpXcodeWithIosSdk(dir)
    val instruments = File(dir, "Xcode.app/Contents/Applications/Instruments.app")
    assertEquals(instruments.path, InstrumentsManager.getPathToInstruments())

    // an .icns image is not decoded, so the bundled profile icon stands for it
    File(instruments, "Contents/Resources/Instruments.icns").apply { parentFile.mkdirs() }.writeText("icns")
    // Created only after the .icns file is written, so the icon check runs with that file present.
    val executor = InstrumentsExecutor()
    assertEquals("/res/icons/profile.png", executor.icon.toString())
    assertEquals("Instruments", executor.id)
  }
}
