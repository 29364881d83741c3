// Stand-in for the Expo modules runtime, which can't run here: the base class of a module, and
// the definition that registers its name and functions for the host to call by name.
package expo.modules.kotlin.modules

import android.os.Handler
import android.os.Looper
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.functions.Queues
import java.util.concurrent.ExecutionException
import java.util.concurrent.FutureTask

abstract class Module {
  lateinit var appContext: AppContext

  abstract fun definition(): ModuleDefinitionData
}

class ModuleDefinitionData(val name: String, private val functions: Map<String, AsyncFunctionComponent>) {
  /** Calls a function as the host does, rethrowing what its body threw. */
  fun call(function: String, vararg args: Any?): Any? =
    (functions[function] ?: throw IllegalArgumentException("No function $function in $name")).call(args)
}

class AsyncFunctionComponent(private val body: (Array<out Any?>) -> Any?) {
  private var queue: Queues? = null

  fun runOnQueue(queue: Queues) = apply { this.queue = queue }

  /**
   * Blocks until the body returns, unlike Expo, whose AsyncFunction hands back a promise instead.
   */
  fun call(args: Array<out Any?>): Any? {
    if (queue != Queues.MAIN || Looper.myLooper() == Looper.getMainLooper()) return body(args)
    val task = FutureTask { body(args) }
    Handler(Looper.getMainLooper()).post(task)
    return try {
      task.get()
    } catch (e: ExecutionException) {
      throw e.cause ?: e
    }
  }
}

class ModuleDefinitionBuilder {
  private var name = ""
  private val functions = LinkedHashMap<String, AsyncFunctionComponent>()

  fun Name(name: String) {
    this.name = name
  }

  fun AsyncFunction(name: String, body: () -> Any?) = register(name) { body() }

  inline fun <reified P0> AsyncFunction(name: String, crossinline body: (P0) -> Any?) =
    register(name) { body(it.getOrNull(0) as P0) }

  fun register(name: String, body: (Array<out Any?>) -> Any?) =
    AsyncFunctionComponent(body).also { functions[name] = it }

  fun build() = ModuleDefinitionData(name, functions)
}

fun ModuleDefinition(block: ModuleDefinitionBuilder.() -> Unit) = ModuleDefinitionBuilder().apply(block).build()
