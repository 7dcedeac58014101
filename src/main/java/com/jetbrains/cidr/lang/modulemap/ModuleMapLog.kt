/*
 * Provides one shared logger whose name is "#" followed by this package name.
 */
package com.jetbrains.cidr.lang.modulemap

import com.intellij.openapi.diagnostic.Logger
import kotlin.jvm.JvmField

object ModuleMapLog {
    @JvmField
    val LOG = Logger.getInstance("#" + ModuleMapLog::class.java.getPackage().name)
}
