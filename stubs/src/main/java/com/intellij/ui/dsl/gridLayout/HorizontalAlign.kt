// Stand-in for the host platform's HorizontalAlign: where a cell of the UI DSL is placed across its column.
package com.intellij.ui.dsl.gridLayout

enum class HorizontalAlign { LEFT, CENTER, RIGHT, FILL }
