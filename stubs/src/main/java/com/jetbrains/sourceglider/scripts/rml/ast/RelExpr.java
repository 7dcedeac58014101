// Stand-in for the sourceglider data-flow engine's RelExpr: a relation expression of a translated RML program.
package com.jetbrains.sourceglider.scripts.rml.ast;

public abstract class RelExpr {
}
