// Stand-in for the C/C++ formatter's OCCodeBlock: a formatting block over a code block.
package com.jetbrains.cidr.lang.formatting;

public abstract class OCCodeBlock {
}
