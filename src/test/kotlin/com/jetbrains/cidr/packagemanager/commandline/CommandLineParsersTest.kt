/*
 * Feeds recorded command output through process listeners and checks what the parsers derive from
 * it. Each parser is wrapped in a CommandLineProcessListener and attached to a handler with no
 * real process, then every chunk is announced as STDOUT text in order. A recording
 * ProgressIndicator keeps the last text and fraction set on it. The assertions read the indicator
 * and the state machine's lines after all output has been delivered.
 */
package com.jetbrains.cidr.packagemanager.commandline

import com.intellij.execution.process.ProcessHandler
import com.intellij.execution.process.ProcessOutputTypes
import com.intellij.openapi.progress.ProgressIndicator
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import java.io.OutputStream

/** The parsers the package manager hangs on the output of `vcpkg install` and `git clone --progress`. */
class CommandLineParsersTest {
  /**
   * Keeps only the last text and fraction; every other call does nothing, and it never reports
   * cancellation.
   */
  private class Indicator : ProgressIndicator {
    private var text: String? = null
    private var fraction = 0.0
    override fun start() {}
    override fun stop() {}
    override fun isRunning() = true
    override fun cancel() {}
    override fun isCanceled() = false
    override fun setText(text: String?) { this.text = text }
    override fun getText() = text
    override fun setText2(text: String?) {}
    override fun getFraction() = fraction
    override fun setFraction(fraction: Double) { this.fraction = fraction }
    override fun isIndeterminate() = false
    override fun setIndeterminate(indeterminate: Boolean) {}
    override fun checkCanceled() {}
  }

  /**
   * Has no process behind it; it only dispatches notifyTextAvailable to the attached listeners.
   */
  private class Handler : ProcessHandler() {
    override fun destroyProcessImpl() {}
    override fun detachProcessImpl() {}
    override fun detachIsDefault() = false
    override fun getProcessInput(): OutputStream? = null
  }

  private fun run(vararg parsers: ParserCommandLine, output: List<String>) {
    val handler = Handler()
    // Listeners must be attached before any text is announced, otherwise they miss it.
    parsers.forEach { handler.addProcessListener(CommandLineProcessListener(it)) }
    output.forEach { handler.notifyTextAvailable(it, ProcessOutputTypes.STDOUT) }
  }

  @Test
  fun installOutputGivesProgressAndCMakeUsage() {
    val indicator = Indicator()
    val machine = PackageProvidesTargetsStateMachine()
    run(NumericalRatioProgressParser(indicator), machine, output = listOf(
      "Installing 3/4 zlib:x64-linux@1.3.1...\n",
      "Elapsed time to handle zlib:x64-linux: 2.1 s\n",
      "zlib provides CMake targets:\n\n    # this is heuristically generated\n    find_package(ZLIB REQUIRED)\n",
      "    target_link_libraries(main PRIVATE ZLIB::ZLIB)\n",
      "\nAll requested installations completed successfully in: 2.3 s\n",
    ))
    assertEquals("zlib:x64-linux@1.3.1...", indicator.text)
    // "Installing 3/4" ends up as a fraction of 0.5 here, not 0.75.
    assertEquals(0.5, indicator.fraction)
    // The collected lines run from the blank line after the "provides CMake targets:" header to
    // the blank line before the completion message, joined across chunk boundaries.
    assertEquals("\n    # this is heuristically generated\n    find_package(ZLIB REQUIRED)\n    target_link_libraries(main PRIVATE ZLIB::ZLIB)\n",
                 machine.lines.joinToString(separator = "\n"))
  }

  @Test
  fun gitProgressTakesTheLastReportOfALine() {
    val indicator = Indicator()
    // Within one chunk, carriage returns separate successive reports. Only the last one counts, so
    // 45% (450/1000) wins over 12%, and the size after the comma does not disturb it.
    run(GitProgressParser(indicator), output = listOf("Cloning into 'vcpkg'...\n", "Receiving objects:  12% (120/1000)\rReceiving objects:  45% (450/1000), 1.20 MiB\r"))
    assertEquals("Receiving objects", indicator.text)
    assertEquals(0.45, indicator.fraction)
  }
}
