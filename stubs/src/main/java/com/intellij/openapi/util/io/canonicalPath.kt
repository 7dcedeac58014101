// Stand-in for the host platform's path helpers: a path as a canonical string.
package com.intellij.openapi.util.io

import java.nio.file.Path

fun Path.toCanonicalPath(): String = FileUtil.toCanonicalPath(toString())
