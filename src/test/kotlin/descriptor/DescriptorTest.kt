package descriptor

import com.intellij.ide.plugins.PluginDescriptorLoader
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.extensions.impl.ExtensionsAreaImpl
import com.intellij.openapi.project.impl.ProjectManagerImpl
import com.intellij.idea.startApplication
import com.intellij.openapi.project.ProjectManager
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Path

/** Loads plugin.xml through the launcher's own loader and creates every class it registers. */
class DescriptorTest {
  @Test
  fun everyRegisteredClassCanBeCreated(@TempDir dir: Path) {
    // The descriptor is loaded through the test's class loader; the id check confirms that the
    // plugin's own plugin.xml was picked up.
    val descriptor = PluginDescriptorLoader.load(javaClass.classLoader)
    assertEquals("com.jetbrains.cidr.plugins", descriptor.id)
    // The application has to be started before the application and a project can be asked for.
    startApplication(emptyList())
    val application = ApplicationManager.getApplication()
    val project = (ProjectManager.getInstance() as ProjectManagerImpl).openProject(dir)
    val failures = mutableListOf<String>()

    // Any Throwable is caught, including linkage errors, so one bad entry does not hide the rest.
    // A null result counts as a failure, and the cause is added to the message.
    fun attempt(what: String, create: () -> Any?) {
      try {
        checkNotNull(create()) { "created nothing" }
      }
      catch (e: Throwable) {
        failures += "$what: $e${e.cause?.let { " caused by $it" } ?: ""}"
      }
    }

    // An extension point with a bean class is checked by that class, otherwise by its interface; a
    // point with neither is skipped.
    descriptor.extensionPoints.values.forEach { point ->
      (point.beanClass ?: point.interfaceName)?.let { attempt("extension point ${point.name}") { PluginDescriptorLoader.loadClass(it) } }
    }
    // Services are fetched by their interface class, which makes the container create the
    // implementation named in the label.
    descriptor.applicationServices.forEach { s ->
      attempt("applicationService ${s.serviceImplementation}") { application.getService(PluginDescriptorLoader.loadClass(s.serviceInterface)) }
    }
    descriptor.projectServices.forEach { s ->
      attempt("projectService ${s.serviceImplementation}") { project.getService(PluginDescriptorLoader.loadClass(s.serviceInterface)) }
    }
    // Project components are fetched as project services; !! turns a null into an exception that
    // attempt records.
    descriptor.projectComponents.forEach { c ->
      attempt("projectComponent $c") { project.getService(PluginDescriptorLoader.loadClass(c))!! }
    }
    descriptor.extensions.forEach { e ->
      attempt("${e.extensionPoint} ${e.attributes}") { ExtensionsAreaImpl.getInstance().createExtension(e) }
    }
    // Actions without a class name are skipped.
    descriptor.actions.filter { it.className != null }.forEach { a ->
      attempt("action ${a.id}") { PluginDescriptorLoader.instantiate(a.className!!) }
    }
    (descriptor.applicationListeners + descriptor.projectListeners).forEach { l ->
      attempt("listener ${l.className}") {
        // The topic class is loaded only to prove that it exists; the listener is then created
        // with the project and the application at hand.
        PluginDescriptorLoader.loadClass(l.topic)
        PluginDescriptorLoader.instantiate(l.className, project, application)
      }
    }
    // Every failure is listed in one message, so a single run shows all the broken registrations.
    assertTrue(failures.isEmpty(), failures.joinToString("\n"))
  }
}
