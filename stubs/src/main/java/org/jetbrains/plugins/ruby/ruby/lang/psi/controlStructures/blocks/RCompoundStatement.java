// Stand-in for the Ruby plugin's RCompoundStatement: a sequence of statements (a file's or a block's body).
package org.jetbrains.plugins.ruby.ruby.lang.psi.controlStructures.blocks;

import org.jetbrains.plugins.ruby.ruby.lang.psi.RPsiElement;

public interface RCompoundStatement extends RPsiElement {
}
