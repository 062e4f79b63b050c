// Stand-in for the IDE platform's service container (com.intellij): services registered in
// plugin.xml, or light services marked with @Service, created once per application or project.
package com.intellij.openapi.components

import com.intellij.ide.plugins.PluginXml
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.project.Project
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

/** Marks a light service: it needs no registration in plugin.xml. */
@Target(AnnotationTarget.CLASS)
annotation class Service(vararg val value: Level = [Level.APP]) {
  enum class Level { APP, PROJECT }
}

/** Something that holds services: the application or a project. */
interface ComponentManager {
  fun <T : Any> getService(serviceClass: Class<T>): T
}

inline fun <reified T : Any> service(): T = ApplicationManager.getApplication().getService(T::class.java)

inline fun <reified T : Any> Project.service(): T = getService(T::class.java)

/**
 * The services of one level. A service is the implementation that plugin.xml names for the asked
 * class, else the class itself; it is made on first use with a no-argument constructor, or with
 * the project for project services.
 */
class ServiceContainer(private val registrations: () -> List<PluginXml.Entry>, private val project: Project?) {
  private val instances = ConcurrentHashMap<Class<*>, Any>()

  fun <T : Any> get(serviceClass: Class<T>): T {
    instances[serviceClass]?.let { return serviceClass.cast(it) }
    synchronized(this) {
      instances[serviceClass]?.let { return serviceClass.cast(it) }
      val registration = registrations().firstOrNull {
        (it["serviceInterface"] ?: it["serviceImplementation"]) == serviceClass.name
      }
      val implementation = registration?.get("serviceImplementation")?.let { Class.forName(it, true, serviceClass.classLoader) }
        ?: serviceClass
      val instance = create(implementation)
      if (instance is PersistentStateComponent<*>) StateStore.load(instance, project)
      instances[serviceClass] = instance
      return serviceClass.cast(instance)
    }
  }

  /** Puts [instance] in place of the service of [serviceClass], as a test or the IDE's own setup may. */
  fun <T : Any> replace(serviceClass: Class<T>, instance: T) {
    instances[serviceClass] = instance
  }

  private fun create(implementation: Class<*>): Any {
    implementation.kotlin.objectInstance?.let { return it }
    val constructors = implementation.declaredConstructors.onEach { it.isAccessible = true }
    val withProject = constructors.firstOrNull { it.parameterTypes.contentEquals(arrayOf(Project::class.java)) }
    // A project service may also take a coroutine scope of its own, as the IDE hands one in.
    val withScope = constructors.firstOrNull {
      it.parameterTypes.contentEquals(arrayOf(Project::class.java, CoroutineScope::class.java))
    }
    return if (withProject != null && project != null) withProject.newInstance(project)
    else if (withScope != null && project != null) withScope.newInstance(project, CoroutineScope(SupervisorJob() + Dispatchers.Default))
    else constructors.first { it.parameterCount == 0 }.newInstance()
  }
}
