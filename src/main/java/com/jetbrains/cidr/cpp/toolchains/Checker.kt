package com.jetbrains.cidr.cpp.toolchains

import com.intellij.ui.AnimatedIcon
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import javax.swing.Icon

/**
 * A check of what the settings page shows: its state is read on the UI thread, worked out in the
 * background and shown back on the UI thread, with a progress icon meanwhile.
 */
abstract class Checker<StateT>(val name: String) {
  abstract fun prepareOnAWT(): StateT

  abstract fun runInBackground(state: StateT)

  abstract fun applyOnAWT(state: StateT)

  abstract fun setProgressIcon(icon: Icon?)

  /**
   * Runs the three steps: the caller is on the UI thread, the background step runs on the IO
   * dispatcher.
   */
  suspend fun run() {
    val state = prepareOnAWT()
    setProgressIcon(AnimatedIcon.Default())
    try {
      withContext(Dispatchers.IO) {
        runInBackground(state)
      }
    } finally {
      setProgressIcon(null)
    }
    applyOnAWT(state)
  }
}
