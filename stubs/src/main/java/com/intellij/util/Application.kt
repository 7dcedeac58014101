// Stand-in for the host platform's getApplication(): the running application.
@file:JvmName("ApplicationKt")

package com.intellij.util

import com.intellij.openapi.application.Application
import com.intellij.openapi.application.ApplicationManager

fun getApplication(): Application = ApplicationManager.getApplication()
