// Stand-in for the host platform's progress reporting helpers: the text shows nowhere.
package com.intellij.platform.util.progress

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope

suspend fun <T> withProgressText(text: String, action: suspend CoroutineScope.() -> T): T =
  coroutineScope { action() }

/** Receives the text and the fraction done of a piece of work; this one keeps the last of each. */
interface RawProgressReporter {
  fun text(text: String?)
  fun fraction(fraction: Double?)
}

/** Runs the action with a reporter that keeps the last text and fraction it was given. */
suspend fun <T> reportRawProgress(action: suspend (reporter: RawProgressReporter) -> T): T =
  action(object : RawProgressReporter {
    @Volatile var lastText: String? = null
    @Volatile var lastFraction: Double? = null
    override fun text(text: String?) { lastText = text }
    override fun fraction(fraction: Double?) { lastFraction = fraction }
  })
