// Stand-in for the sourceglider data-flow engine's Expr: an integer/boolean expression of a translated RML program.
package com.jetbrains.sourceglider.scripts.rml.ast;

public abstract class Expr {
}
