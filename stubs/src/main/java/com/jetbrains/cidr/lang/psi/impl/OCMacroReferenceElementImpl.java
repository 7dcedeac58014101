// Stand-in for the C/C++ language engine's OCMacroReferenceElementImpl: the tree node of a macro name used in a directive or in code.
package com.jetbrains.cidr.lang.psi.impl;

import com.jetbrains.cidr.lang.psi.OCElement;

public abstract class OCMacroReferenceElementImpl implements OCElement {
}
