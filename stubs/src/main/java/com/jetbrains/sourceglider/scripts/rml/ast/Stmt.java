// Stand-in for the sourceglider data-flow engine's Stmt: a statement of a translated RML program.
package com.jetbrains.sourceglider.scripts.rml.ast;

public abstract class Stmt {
}
