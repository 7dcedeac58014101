// Stand-in for the host platform's RowLayout: how the cells of a UI DSL row line up with other rows.
package com.intellij.ui.dsl.builder

enum class RowLayout { INDEPENDENT, LABEL_ALIGNED, PARENT_GRID }
