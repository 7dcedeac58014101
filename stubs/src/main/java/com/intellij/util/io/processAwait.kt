// Stand-in for the host platform's suspending process and reader helpers: waits and reads off the caller's thread.
@file:JvmName("ProcessAwaitKt")
package com.intellij.util.io

import java.io.BufferedReader
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible

/** Waits for the process to end and returns its exit code. */
suspend fun Process.awaitExit(): Int = runInterruptible(Dispatchers.IO) { waitFor() }

/** The next line of the reader, or null at its end. */
suspend fun BufferedReader.readLineAsync(): String? = runInterruptible(Dispatchers.IO) { readLine() }
