/*
 * Drives the Toolchains settings page and its parts. The first tests open the page through
 * showSettings; its state lines are printed to standard output, and a list of strings, when
 * passed, is used to click labels and choose items or type text. Each of these tests then reads
 * the resulting toolchain back from CPPToolchains. The later tests build a ToolchainPanel directly
 * and run its checkers. CMakeToolsStateChecker runs in the order prepareOnAWT, runInBackground,
 * applyOnAWT. The CMake and debugger version checkers are rendered or inspected. Tests that need a
 * real GDB are skipped when /usr/bin/gdb is missing. Any test that swaps idea.home.path or
 * standard output restores it in finally.
 */
package com.jetbrains.cidr.cpp.toolchains.ui

import com.intellij.idea.showSettings
import com.intellij.idea.startApplication
import com.intellij.openapi.ui.Messages
import com.intellij.openapi.util.Disposer
import com.intellij.ui.HyperlinkLabel
import com.intellij.ui.components.JBTextField
import com.intellij.openapi.extensions.impl.ExtensionsAreaImpl
import com.jetbrains.cidr.cpp.toolchains.CLionCustomDebugger
import com.jetbrains.cidr.cpp.toolchains.CLionToolchainDebuggerProvider
import com.jetbrains.cidr.cpp.toolchains.CPPDebugger
import com.jetbrains.cidr.cpp.toolchains.CPPToolSet
import com.jetbrains.cidr.cpp.toolchains.CheckedVersion
import com.jetbrains.cidr.cpp.toolchains.CPPToolchains
import com.jetbrains.cidr.cpp.toolchains.CPPToolchainsConfigurable
import com.jetbrains.cidr.cpp.toolchains.NativeUnixToolSet
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Assumptions.assumeTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.awt.AWTEvent
import java.awt.EventQueue
import java.awt.Toolkit
import java.io.File
import java.nio.file.Path
import java.util.concurrent.CountDownLatch
import javax.swing.SwingUtilities

class ToolchainSettingsTest {
  @Test
  fun theSettingsPageIsUnmodifiedAfterResetAndAppliesTheNameTypedIntoIt() {
    // the start's home: a bundled GDB, no bundled CMake
    val home = System.getProperty("idea.home.path")
    // The path is resolved against the working directory, and the old value is kept for restoring.
    System.setProperty("idea.home.path", File("stubs/home").absolutePath)
    startApplication(emptyList())
    val stdout = System.out
    val out = java.io.ByteArrayOutputStream()
    // Standard output is captured because the page prints its state lines there; autoflush puts
    // each line into the buffer as it is written.
    System.setOut(java.io.PrintStream(out, true))
    // Any input dialog shown during the run answers My GCC, the name expected on the toolchain
    // afterwards.
    Messages.setTestInputDialog { "My GCC" }
    try {
      assertTrue(showSettings(null, CPPToolchainsConfigurable.ID))
    }
    finally {
      // The dialog hook and the output stream are process-wide, so both are reset in finally even
      // if showSettings throws.
      Messages.setTestInputDialog(null)
      System.setOut(stdout)
      if (home == null) System.clearProperty("idea.home.path") else System.setProperty("idea.home.path", home)
    }
    // Exactly these two state lines, in this order: the reset must leave the page unmodified, and
    // the typed name must mark it modified.
    assertEquals(listOf("Settings page 'Toolchains' after reset: unmodified", "Settings page 'Toolchains' after the edit: modified"),
                 out.toString().lines().filter { it.startsWith("Settings page") })
    // The name typed into the dialog ends up on the first toolchain.
    assertEquals("My GCC", CPPToolchains.getInstance().toolchains.first().name)
    // the page's rows as shown: the CMake row and the build tool and compilers it detects (the CMake plugin is there)
    val rows = out.toString().lines().map { it.trim() }
    // The build tool must be detected as make, but only the prefix of the C compiler row is
    // checked, because the detected compiler varies by machine.
    assertTrue(rows.any { it.startsWith("CMake: ") } && "Build Tool: Detected: make" in rows && rows.any { it.startsWith("C Compiler: Detected: ") },
               rows.joinToString("\n"))
  }

  @Test
  fun theDebuggerComboBoxClickedByItsLabelTakesAnItemAsShownAndNoOtherText() {
    // Skips, instead of failing, on machines without a system GDB.
    assumeTrue(File("/usr/bin/gdb").exists())
    startApplication(emptyList())
    val name = CPPToolchains.getInstance().toolchains.first().name
    // Clicks the Debugger label, offers the text Nope, then picks /usr/bin/gdb; the name check
    // below shows that Nope went into no other field.
    assertTrue(showSettings(null, CPPToolchainsConfigurable.ID, listOf("Debugger:", "Nope", "/usr/bin/gdb")))
    assertEquals(name, CPPToolchains.getInstance().toolchains.first().name)
    // The chosen item is stored as a custom GDB with exactly that path.
    assertEquals(CPPDebugger.customGdb("/usr/bin/gdb"), CPPToolchains.getInstance().toolchains.first().debugger)
  }

  @Test
  fun anItemChosenInTheDebuggerComboBoxReplacesThePathTypedBefore() {
    assumeTrue(File("/usr/bin/gdb").exists())
    startApplication(emptyList())
    // Nope is typed first, then the label is clicked again and the item chosen, which must replace
    // the typed text entirely.
    assertTrue(showSettings(null, CPPToolchainsConfigurable.ID, listOf("Debugger:", "Nope", "Debugger:", "/usr/bin/gdb")))
    assertEquals(CPPDebugger.customGdb("/usr/bin/gdb"), CPPToolchains.getInstance().toolchains.first().debugger)
  }

  @Test
  fun aPathTypedAfterTheCustomGdbItemIsStoredAsACustomGdb(@TempDir dir: Path) {
    assumeTrue(File("/usr/bin/gdb").exists())
    startApplication(emptyList())
    // A symbolic link gives a path that runs GDB but is not the system path, so a stored link path
    // can only come from the typed text.
    val gdb = java.nio.file.Files.createSymbolicLink(dir.resolve("mygdb"), Path.of("/usr/bin/gdb")).toString()
    // the start's home: the bundled GDB is selected before the custom item is chosen
    val home = System.getProperty("idea.home.path")
    System.setProperty("idea.home.path", File("stubs/home").absolutePath)
    try {
      // Starts from Bundled GDB, chooses the custom item, then types the link's path.
      assertTrue(showSettings(null, CPPToolchainsConfigurable.ID, listOf("Debugger:", "Bundled GDB", "Custom GDB executable...", gdb)))
    }
    finally {
      if (home == null) System.clearProperty("idea.home.path") else System.setProperty("idea.home.path", home)
    }
    // The link's path is stored as typed, not resolved to /usr/bin/gdb.
    assertEquals(CPPDebugger.customGdb(gdb), CPPToolchains.getInstance().toolchains.first().debugger)
  }

  @Test
  fun theGdbOnPathIsChosenAfterThePageHasLookedItUpWhileItWasBeingReset() {
    assumeTrue(File("/usr/bin/gdb").exists())
    startApplication(emptyList())
    val home = System.getProperty("idea.home.path")
    System.setProperty("idea.home.path", File("stubs/home").absolutePath)
    // a busy machine: the page's look-up of the gdb on PATH ends, and its result is handled where it can be, while the toolchain is reset
    val resetBegun = CountDownLatch(1)
    val handled = CountDownLatch(1)
    // The replacement queue holds back any event whose parameter string mentions
    // CPPToolchainsPanel until the reset has begun, and signals once that event is dispatched.
    val queue = object : EventQueue() {
      override fun dispatchEvent(event: AWTEvent) {
        val lookUpResult = "CPPToolchainsPanel" in event.paramString()
        if (lookUpResult) resetBegun.await()
        super.dispatchEvent(event)
        if (lookUpResult) handled.countDown()
      }

      // EventQueue.pop is protected, so close exposes it to the finally block.
      fun close() = pop()
    }
    try {
      // The first showing stores Bundled GDB, so the second showing has something to change.
      assertTrue(showSettings(null, CPPToolchainsConfigurable.ID, listOf("Debugger:", "Bundled GDB")))
      // The provider is queried during the reset; off the event thread it waits until the look-up
      // result has been handled, so that result arrives mid-reset, and on the event thread it must
      // not wait, since the dispatch it waits for would then be blocked.
      ExtensionsAreaImpl.getInstance().registerExtension("cidr.debugger.toolchainDebuggerProvider", object : CLionToolchainDebuggerProvider {
        override fun getDebuggers(): List<CLionCustomDebugger> {
          resetBegun.countDown()
          if (!SwingUtilities.isEventDispatchThread()) handled.await()
          return emptyList()
        }
      })
      // Pushed only after the first showing, so only the second showing runs under the delaying
      // queue.
      Toolkit.getDefaultToolkit().systemEventQueue.push(queue)
      assertTrue(showSettings(null, CPPToolchainsConfigurable.ID, listOf("Debugger:", "/usr/bin/gdb")))
    }
    finally {
      // The queue is popped and both latches released in finally, so a failed run leaves no thread
      // blocked.
      queue.close()
      resetBegun.countDown()
      handled.countDown()
      if (home == null) System.clearProperty("idea.home.path") else System.setProperty("idea.home.path", home)
    }
    // The path chosen in the second showing is stored even though the look-up finished during the
    // reset.
    assertEquals(CPPDebugger.customGdb("/usr/bin/gdb"), CPPToolchains.getInstance().toolchains.first().debugger)
  }

  @Test
  fun aToolchainIsUnmodifiedAfterResetAndModifiedAfterAnEdit() {
    startApplication(emptyList())
    val disposable = Disposer.newDisposable()
    // The disposable owns the panel and is disposed at the end of the test.
    val panel = ToolchainPanel(disposable, CPPToolSet.Kind.SYSTEM_UNIX_TOOLSET, null, null) {}
    val toolchain = CPPToolchains.Toolchain(com.intellij.util.system.OS.Linux)
    // reset loads the toolchain into the panel; isModified then compares the panel with that
    // toolchain.
    panel.reset(toolchain)
    assertFalse(panel.isModified(toolchain))
    // Changing only the name is enough for the panel to differ from the toolchain.
    panel.setToolchainName("Edited")
    assertTrue(panel.isModified(toolchain))
    Disposer.dispose(disposable)
  }

  @Test
  fun emptyBuildToolAndCompilerFieldsShowWhatIsFoundOnThisMachine() {
    startApplication(emptyList())
    val disposable = Disposer.newDisposable()
    val panel = ToolchainPanel(disposable, CPPToolSet.Kind.SYSTEM_UNIX_TOOLSET, null, null) {}
    panel.reset(CPPToolchains.Toolchain(com.intellij.util.system.OS.Linux))
    // Each combo box gets a browse-action factory that returns an inert listener, since only the
    // empty text and tool tips are checked.
    val make = ToolchainComboBoxWithBrowseAction("make", disposable, true) { _, _, _ -> java.awt.event.ActionListener {} }
    val cc = ToolchainComboBoxWithBrowseAction("cc", disposable, true) { _, _, _ -> java.awt.event.ActionListener {} }
    val cxx = ToolchainComboBoxWithBrowseAction("c++", disposable, true) { _, _, _ -> java.awt.event.ActionListener {} }
    // The checker reads the three combo boxes and the panel and writes its results into them.
    val checker = CMakeToolsStateChecker(HyperlinkLabel(), make, cc, cxx, panel)

    // The three phases run in order on one thread here: prepareOnAWT shows Detecting... and
    // captures a state, runInBackground detects the tools, and applyOnAWT shows the results.
    val state = checker.prepareOnAWT()
    assertEquals("Detecting...", (cc.editor.editorComponent as JBTextField).emptyText.text)
    checker.runInBackground(state)
    checker.applyOnAWT(state)

    assertEquals("Detected: cc", (cc.editor.editorComponent as JBTextField).emptyText.text)
    assertEquals("Detected: c++", (cxx.editor.editorComponent as JBTextField).emptyText.text)
    // The tool tip holds the full path of the detected C++ compiler, which must be executable.
    assertTrue(File(cxx.toolTipText).canExecute())
    // For make only the file name is checked, since its directory varies by machine.
    assertEquals("make", File(make.toolTipText).name)
    Disposer.dispose(disposable)
  }

  @Test
  fun cmakeVersionIsReadFromTheSelectedCMakeAndShownUnderItsField() {
    startApplication(emptyList())
    val disposable = Disposer.newDisposable()
    val panel = ToolchainPanel(disposable, CPPToolSet.Kind.SYSTEM_UNIX_TOOLSET, null, null) {}
    panel.reset(CPPToolchains.Toolchain(com.intellij.util.system.OS.Linux))
    val checker = CMakeVersionChecker(panel)
    val label = com.intellij.ui.components.JBLabel()

    // check reads the version from the selected CMake through the local toolset, and render writes
    // the text and icon to the label.
    checker.render(checker.check(NativeUnixToolSet.LOCAL, panel.getSelectedCMake()), label)
    assertTrue(label.text.contains("Version: 3."), label.text)
    // Both the OK and the warning icon are accepted, so any installed CMake 3.x passes whether or
    // not it draws a warning.
    assertTrue(label.icon === com.jetbrains.cidr.cpp.ui.OK_ICON || label.icon === com.jetbrains.cidr.cpp.ui.WARNING_ICON)

    // no CMake selected: nothing is read, the field is flagged
    checker.render(checker.check(NativeUnixToolSet.LOCAL, null), label)
    // With no CMake selected, the label gets the error icon.
    assertEquals(com.jetbrains.cidr.cpp.ui.ERROR_ICON, label.icon)
    assertTrue(label.text.contains("Not specified"))
    Disposer.dispose(disposable)
  }

  @Test
  fun debuggerVersionIsReadFromTheSelectedGdbAndOtherDebuggersAreFlagged(@TempDir dir: Path) {
    assumeTrue(File("/usr/bin/gdb").exists())
    startApplication(emptyList())
    val disposable = Disposer.newDisposable()
    val panel = ToolchainPanel(disposable, CPPToolSet.Kind.SYSTEM_UNIX_TOOLSET, null, null) {}
    val checker = DebuggerVersionChecker(panel)
    fun check(gdb: String): CheckedVersion {
      // Each call resets the panel to a fresh toolchain holding the given custom GDB, so
      // getSelectedItem returns that debugger.
      panel.reset(CPPToolchains.Toolchain(com.intellij.util.system.OS.Linux).apply { setDebugger(CPPDebugger.customGdb(gdb)) })
      return checker.check(NativeUnixToolSet.LOCAL, checker.getSelectedItem())!!
    }

    val gdb = check("/usr/bin/gdb")
    // The system GDB yields a known, non-bundled version and no warning.
    assertTrue(gdb.version != null && !gdb.isUnknown && !gdb.isBundled, gdb.version)
    assertNull(gdb.warning)
    // a working debugger under another name is still not taken for GDB
    val wrapper = File(dir.toFile(), "mydebugger").apply { writeText("#!/bin/sh\nexec /usr/bin/gdb \"$@\"\n"); setExecutable(true) }
    val other = check(wrapper.path)
    assertEquals(gdb.version, other.version)
    assertEquals("The selected file is not a GDB executable", other.warning)
    // A custom debugger id with no provider is checked by passing the triple directly and is
    // flagged as unknown.
    assertEquals("Unknown debugger", checker.check(NativeUnixToolSet.LOCAL, Triple(CPPDebugger.customDebugger("none"), null, false))!!.warning)
    Disposer.dispose(disposable)
  }
}
