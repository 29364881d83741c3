// Stand-in for the Expo modules runtime, which can't run here: what the host hands a module.
package expo.modules.kotlin

import android.app.Activity
import android.content.Context

class AppContext(var reactContext: Context?, var currentActivity: Activity? = null)
