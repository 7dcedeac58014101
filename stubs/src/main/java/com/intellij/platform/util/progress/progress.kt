// Stand-in for the host platform's progress reporting helpers: the text shows nowhere.
package com.intellij.platform.util.progress

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope

suspend fun <T> withProgressText(text: String, action: suspend CoroutineScope.() -> T): T =
  coroutineScope { action() }
