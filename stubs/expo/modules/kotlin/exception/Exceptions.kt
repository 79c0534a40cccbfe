// Stand-in for the Expo modules runtime, the host that loads this module in a React Native app:
// only what the module and its host use.
package expo.modules.kotlin.exception

object Exceptions {
  /**
   * An IllegalStateException here; Expo's runtime derives it from its CodedException instead.
   */
  class ReactContextLost : IllegalStateException("The React context has been lost.")
}
