// Stand-in for the Ruby plugin's RIdentifier: a lower-case name reference.
package org.jetbrains.plugins.ruby.ruby.lang.psi.variables;

import org.jetbrains.plugins.ruby.ruby.lang.psi.RPsiElement;

public interface RIdentifier extends RPsiElement {
}
