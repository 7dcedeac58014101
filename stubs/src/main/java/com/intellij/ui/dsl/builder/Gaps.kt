// Stand-in for the host platform's UI DSL gap sizes above and below rows.
package com.intellij.ui.dsl.builder

enum class TopGap { NONE, SMALL, MEDIUM }

enum class BottomGap { NONE, SMALL, MEDIUM }
