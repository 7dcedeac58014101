// Stand-in for the host platform's IdeModifiableModelsProvider: the project models an import may change (none are kept here).
package com.intellij.openapi.externalSystem.service.project;

public interface IdeModifiableModelsProvider {
}
