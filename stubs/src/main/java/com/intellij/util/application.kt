// Stand-in for the host platform's application shortcut of com.intellij.util.
@file:JvmName("ApplicationUtilKt")

package com.intellij.util

import com.intellij.openapi.application.Application
import com.intellij.openapi.application.ApplicationManager

val application: Application
  get() = ApplicationManager.getApplication()
