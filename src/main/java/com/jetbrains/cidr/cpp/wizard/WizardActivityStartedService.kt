package com.jetbrains.cidr.cpp.wizard

import com.intellij.openapi.components.Service
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Remembers, per project, whether the open project wizard was already started.
 */
@Service(Service.Level.PROJECT)
class WizardActivityStartedService {
  val activityStarted: AtomicBoolean = AtomicBoolean(false)
}
