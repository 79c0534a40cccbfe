// Stand-in for the Expo modules runtime, the host that loads this module in a React Native app:
// only what the module and its host use.
package expo.modules.kotlin

import android.content.Context

/** What the host hands a module: the app's context, or null once it is gone. */
class AppContext(val reactContext: Context?)
