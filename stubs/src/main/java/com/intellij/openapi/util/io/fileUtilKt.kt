// Stand-in for the host platform's Kotlin path helpers of FileUtil.
@file:JvmName("FileUtilKt")
package com.intellij.openapi.util.io

import java.io.File

/** The directory part of the path, null when it has none. */
fun getParentPath(path: String): String? = File(path).parent
