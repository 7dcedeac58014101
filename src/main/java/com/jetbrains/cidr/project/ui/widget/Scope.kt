package com.jetbrains.cidr.project.ui.widget

/**
 * What a project status is about: the whole project, or only the file it was computed for.
 */
enum class Scope {
  Project,
  File
}
