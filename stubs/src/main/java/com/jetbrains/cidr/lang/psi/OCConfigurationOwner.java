// Stand-in for the C/C++ language engine's OCConfigurationOwner: a C-family file that is resolved in a configuration.
package com.jetbrains.cidr.lang.psi;

public interface OCConfigurationOwner extends com.intellij.psi.PsiFile {
}
