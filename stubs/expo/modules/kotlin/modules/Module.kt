// Stand-in for the Expo modules runtime, the host that loads this module in a React Native app:
// only what the module and its host use.
package expo.modules.kotlin.modules

import expo.modules.kotlin.AppContext

/** A native module: the host sets its context, then reads its definition. */
abstract class Module {
  lateinit var appContext: AppContext

  abstract fun definition(): ModuleDefinition
}

/** The module's name and its async functions, which the host calls by name with JavaScript's arguments. */
class ModuleDefinition(block: ModuleDefinition.() -> Unit) {
  var name: String = ""
    private set
  private val functions = linkedMapOf<String, (List<Any?>) -> Any?>()

  init {
    block()
  }

  fun Name(name: String) {
    this.name = name
  }

  @Suppress("UNCHECKED_CAST")
  fun <P0, R> AsyncFunction(name: String, body: (P0) -> R) {
    // Runs the body at once with unchecked casts; Expo's runtime converts each argument to its
    // declared type and settles a promise.
    functions[name] = { args -> body(args[0] as P0) }
  }

  @Suppress("UNCHECKED_CAST")
  fun <P0, P1, R> AsyncFunction(name: String, body: (P0, P1) -> R) {
    functions[name] = { args -> body(args[0] as P0, args[1] as P1) }
  }

  /** Calls the function of that name as JavaScript does and gives back what its promise resolves to. */
  fun call(name: String, vararg args: Any?): Any? =
    (functions[name] ?: throw IllegalArgumentException("No function $name on module ${this.name}"))(args.toList())
}
