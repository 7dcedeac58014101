package com.jetbrains.cidr

/**
 * A regression test project: its display name, the project directory inside the test data and the
 * archive the directory is unpacked from.
 */
data class ProjectDescription(val name: String, val path: String, val archivePath: String)
