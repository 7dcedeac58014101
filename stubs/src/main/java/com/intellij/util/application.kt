// Stand-in for the host platform's top-level "application" accessor.
@file:JvmName("ApplicationKt")

package com.intellij.util

import com.intellij.openapi.application.Application
import com.intellij.openapi.application.ApplicationManager

val application: Application
  get() = ApplicationManager.getApplication()
