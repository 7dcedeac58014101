package com.jetbrains.cidr.lang.util.events

import com.intellij.openapi.application.ApplicationManager
import java.io.Writer

/**
 * Records begin/end spans of work; the application service decides whether they are kept.
 */
interface CidrEventTracer {
  fun begin(eventCategory: String, eventName: String, details: Any?)

  fun end()

  fun write(out: Writer)

  companion object {
    @JvmStatic
    fun getInstance(): CidrEventTracer = ApplicationManager.getApplication().getService(CidrEventTracer::class.java)
  }
}
