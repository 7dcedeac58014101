package com.jetbrains.cidr.ui

import java.io.File

/** The path as it is shown: relative to the user home where it lies there ("~/..."). */
fun File.getPresentablePath(): String = presentablePath
