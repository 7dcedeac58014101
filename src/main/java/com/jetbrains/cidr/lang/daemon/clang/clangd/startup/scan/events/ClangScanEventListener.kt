package com.jetbrains.cidr.lang.daemon.clang.clangd.startup.scan.events

import org.jetbrains.annotations.TestOnly

/**
 * Told after each scan event the startup activity has processed. Only tests set one.
 */
fun interface ClangScanEventListener {
  fun afterEventProcessed(event: ClangScanEvent)

  companion object {
    @Volatile
    private var listener: ClangScanEventListener? = null

    @TestOnly
    fun setListener(newListener: ClangScanEventListener?) {
      listener = newListener
    }

    fun afterEventProcessed(event: ClangScanEvent) {
      listener?.afterEventProcessed(event)
    }
  }
}
