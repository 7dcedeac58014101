package com.intellij.idea

import org.junit.jupiter.api.extension.ExtensionContext
import org.junit.jupiter.api.extension.InvocationInterceptor
import org.junit.jupiter.api.extension.ReflectiveInvocationContext
import java.io.FileDescriptor
import java.io.FileOutputStream
import java.io.PrintStream
import java.lang.reflect.Method
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

/**
 * Ends the test run when a test has not ended within [LIMIT_MINUTES] (registered for every test through
 * META-INF/services): it names the test and prints the threads, so that a hang fails the run and is seen.
 */
class HangWatchdog : InvocationInterceptor {
  override fun interceptTestMethod(invocation: InvocationInterceptor.Invocation<Void>,
                                   invocationContext: ReflectiveInvocationContext<Method>,
                                   extensionContext: ExtensionContext) {
    val name = "${extensionContext.requiredTestClass.name}.${extensionContext.displayName}"
    val alarm = timer.schedule({
      // the process's own error stream: what the test prints is held back by the test runner until the test ends
      val err = PrintStream(FileOutputStream(FileDescriptor.err), true)
      err.println("HANG: the test $name did not end within $LIMIT_MINUTES minutes; the threads:")
      Thread.getAllStackTraces().forEach { (thread, stack) ->
        err.println("\"${thread.name}\" ${thread.state}")
        stack.forEach { err.println("\tat $it") }
      }
      Runtime.getRuntime().halt(1)
    }, LIMIT_MINUTES, TimeUnit.MINUTES)
    try {
      invocation.proceed()
    }
    finally {
      alarm.cancel(false)
    }
  }

  private companion object {
    const val LIMIT_MINUTES = 10L
    val timer = Executors.newSingleThreadScheduledExecutor { Thread(it, "HangWatchdog").apply { isDaemon = true } }
  }
}
