/*
 * Action that switches the global tracer to the no-op one, which drops events not yet dumped. The
 * cast throws ClassCastException for any other tracer type.
 */
package com.jetbrains.cidr.lang.util.events.impl

import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.project.DumbAwareAction
import com.jetbrains.cidr.lang.util.events.CidrEventTracer

class StopTracing : DumbAwareAction() {
  override fun actionPerformed(e: AnActionEvent) {
    (CidrEventTracer.getInstance() as ChromeTracingEventTracer).stopTracing()
  }
}
