// Stand-in for the Ruby plugin's RStringLiteral: a quoted string literal.
package org.jetbrains.plugins.ruby.ruby.lang.psi.basicTypes.stringLiterals;

import org.jetbrains.plugins.ruby.ruby.lang.psi.RPsiElement;

public interface RStringLiteral extends RPsiElement {
}
