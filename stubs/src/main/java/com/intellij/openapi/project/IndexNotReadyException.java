// Stand-in for the host platform's IndexNotReadyException: an index was asked for while it is being built.
package com.intellij.openapi.project;

public class IndexNotReadyException extends RuntimeException {
}
