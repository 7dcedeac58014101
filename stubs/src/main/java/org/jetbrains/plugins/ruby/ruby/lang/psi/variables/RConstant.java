// Stand-in for the Ruby plugin's RConstant: a capitalised name reference.
package org.jetbrains.plugins.ruby.ruby.lang.psi.variables;

import org.jetbrains.plugins.ruby.ruby.lang.psi.RPsiElement;

public interface RConstant extends RPsiElement {
}
