// Stand-in for the host SQL language's SqlFile: the syntax tree of an SQL file.
package com.intellij.sql.psi;

import com.intellij.psi.PsiFile;

public interface SqlFile extends PsiFile {
}
