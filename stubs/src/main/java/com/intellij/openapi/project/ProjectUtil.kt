// Stand-in for the host platform's ProjectUtil (openapi.project): the project's directory, here its base directory.
@file:JvmName("ProjectUtil")

package com.intellij.openapi.project

import com.intellij.openapi.vfs.VirtualFile

fun Project.guessProjectDir(): VirtualFile? = @Suppress("DEPRECATION") baseDir
