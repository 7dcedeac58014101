// Stand-in for the C/C++ language engine's OCIncludeDirective: an #include / #import directive.
package com.jetbrains.cidr.lang.psi;

public interface OCIncludeDirective extends OCDirective {
}
