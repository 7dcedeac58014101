// Stand-in for the host platform's first UI DSL cell (com.intellij.ui.layout.InnerCell): the cell a row's components are placed in.
package com.intellij.ui.layout

class InnerCell
