// Stand-in for the Ruby plugin's RFile: a Ruby source file's PSI.
package org.jetbrains.plugins.ruby.ruby.lang.psi;

import com.intellij.psi.PsiFile;

public interface RFile extends PsiFile {
}
