// Stand-in for the host platform's concurrent collection helpers.
package com.intellij.platform.util.coroutines

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

/** Runs the action for every element at once, each in its own child coroutine, and waits for all. */
suspend fun <T> Collection<T>.forEachConcurrent(action: suspend (T) -> Unit) {
  coroutineScope {
    for (element in this@forEachConcurrent) {
      launch(Dispatchers.IO) { action(element) }
    }
  }
}
