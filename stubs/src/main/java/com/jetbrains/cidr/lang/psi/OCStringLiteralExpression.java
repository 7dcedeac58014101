// Stand-in for the C/C++ language engine's OCStringLiteralExpression: a string literal, possibly made of several parts.
package com.jetbrains.cidr.lang.psi;

public interface OCStringLiteralExpression extends OCLiteralExpression {
}
