/*
 * Creates and recognizes run configurations for a single C/C++ source file from an editor context.
 * Setup and matching both derive the file path through getCorrectPathToSource. Both also return
 * false unless the element under the caret is an entry point or the data context sets
 * ALLOW_CPP_FILE_CONFIGURATION to true. Setup stores the path string in options.sourceFile, and
 * matching compares against that same string, so both must produce the path in the same relative
 * or absolute form.
 */
package com.jetbrains.cidr.cpp.runfile

import com.intellij.execution.actions.ConfigurationContext
import com.intellij.execution.configurations.ConfigurationFactory
import com.intellij.execution.configurations.ConfigurationTypeUtil
import com.intellij.openapi.actionSystem.DataKey
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectUtil
import com.intellij.openapi.util.Ref
import com.intellij.psi.PsiElement
import com.intellij.testFramework.LightVirtualFile
import com.jetbrains.cidr.execution.BuildTargetAndConfigurationData
import com.jetbrains.cidr.execution.BuildTargetData
import com.jetbrains.cidr.execution.CidrTargetRunConfigurationProducer
import com.jetbrains.cidr.execution.OCTargetConfigurationHelper
import com.jetbrains.cidr.lang.navigation.OCLineMarkerProvider
import java.nio.file.Path
import kotlin.io.path.name

class CppFileTargetRunConfigurationProducer :
    CidrTargetRunConfigurationProducer<CppFileBuildConfiguration, CppFileBuildTarget, CppFileRunConfiguration>(
        CppFileTargetRunConfigurationBinder()
    ) {

    override fun getConfigurationFactory(): ConfigurationFactory {
        val cppFileRunConfigurationType = ConfigurationTypeUtil.findConfigurationType(CppFileRunConfigurationType::class.java)
        // Uses the first factory that the C/C++ file run configuration type registers.
        return cppFileRunConfigurationType.configurationFactories[0]
    }

    override fun setupConfigurationFromContext(
        newConfigurationWithTemplateDefaults: CppFileRunConfiguration, context: ConfigurationContext, sourceElement: Ref<PsiElement>
    ): Boolean {
        val project = newConfigurationWithTemplateDefaults.project
        val path = getCorrectPathToSource(context, project) ?: return false

        // Only allow files with an entry point,
        // or when the data context explicitly allows a file configuration
        val ownerByReference = OCLineMarkerProvider.getOwnerById(sourceElement.get())
        // Comparing with true treats a missing key (null) the same as false.
        val openedFromContext = context.dataContext.getData(ALLOW_CPP_FILE_CONFIGURATION) == true

        if (!OCTargetConfigurationHelper.isEntryPoint(ownerByReference) && !openedFromContext) return false

        // When the base producer succeeds, only sourceFile is added, and the name and target data
        // it chose are kept.
        if (super.setupConfigurationFromContext(newConfigurationWithTemplateDefaults, context, sourceElement)) {
            val sourceFile = path.toString()
            newConfigurationWithTemplateDefaults.options.sourceFile = sourceFile
            return true
        }

        // Fallback naming uses just the last path element, so "src/main.cpp" becomes "main.cpp".
        newConfigurationWithTemplateDefaults.name = path.name

        val sourceFile = path.toString()
        newConfigurationWithTemplateDefaults.options.sourceFile = sourceFile

        // Target and configuration data are filled in only when the configuration already has a
        // build target; otherwise they stay as they were.
        newConfigurationWithTemplateDefaults.buildTarget?.let { buildTarget ->
            newConfigurationWithTemplateDefaults.targetAndConfigurationData = BuildTargetAndConfigurationData(
                BuildTargetData(buildTarget), buildTarget.buildConfiguration.name
            )
        }

        return true
    }

    override fun isConfigurationFromContext(savedConfiguration: CppFileRunConfiguration, context: ConfigurationContext): Boolean {
        val project = savedConfiguration.project
        val path = getCorrectPathToSource(context, project)
        val psiElement = context.location?.psiElement
        val ownerByReference = OCLineMarkerProvider.getOwnerById(psiElement)

        // Only match when the element is an entry point,
        // or when the data context explicitly allows a file configuration
        val openedFromContext = context.dataContext.getData(ALLOW_CPP_FILE_CONFIGURATION) == true
        // Because && binds tighter than ||, this returns false when the path is null, or when the
        // element is neither an entry point nor allowed by the flag.
        if (path == null || !OCTargetConfigurationHelper.isEntryPoint(ownerByReference) && !openedFromContext) return false

        val sourceFile = path.toString()
        // Plain string equality means a configuration saved with a relative path won't match the
        // same file seen as an absolute path.
        return savedConfiguration.options.sourceFile == sourceFile
    }

    // Path of the context file, relative to the project directory when it lies inside it; null for light files
    private fun getCorrectPathToSource(context: ConfigurationContext, project: Project): Path? {
        val psiElement = context.location?.psiElement
        val psiFile = psiElement?.containingFile ?: return null

        // In-memory light files have no path on disk, so no configuration is offered for them.
        if (psiFile.virtualFile is LightVirtualFile) return null

        val file = psiFile.virtualFile.toNioPath()
        val projectDir = ProjectUtil.guessProjectDir(project)?.toNioPath()
        // With project dir /proj, the file /proj/src/a.cpp yields src/a.cpp. A file outside the
        // project, such as /tmp/a.cpp, makes the let return null, and the elvis falls back to the
        // absolute path; the same happens when no project dir is found.
        return projectDir?.let { if (file.startsWith(it)) it.relativize(file) else null } ?: file
    }

    companion object {
        /**
         * Callers put true under this key in the data context to allow a configuration for a file
         * without an entry point; setup and matching read it the same way.
         */
        val ALLOW_CPP_FILE_CONFIGURATION: DataKey<Boolean> =
            DataKey.create("CppFileTargetRunConfigurationProducer.ALLOW_CPP_FILE_CONFIGURATION")
    }
}
