// Stand-in for the host platform's Alignment: blocks that share one are aligned to the same column.
package com.intellij.formatting;

public class Alignment {
}
