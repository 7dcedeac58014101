// Stand-in for the host platform's RefactoringListenerProvider: a run configuration told of refactorings of the elements it names (no refactorings run here).
package com.intellij.execution.configurations;

public interface RefactoringListenerProvider {
}
