package expo.modules.nawarsdevice

import android.app.Activity
import expo.modules.kotlin.AppContext
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The start: does the host's part that can't run here. Creates the module, hands it its context,
 * grants what -Dgrant names (as `adb shell pm grant` does), calls -Dcall with -Darg and prints it.
 */
@RunWith(RobolectricTestRunner::class)
class NawarsDeviceExample {
  @Test
  fun run() {
    val app = RuntimeEnvironment.getApplication()
    System.getProperty("grant")?.split(',')?.forEach { shadowOf(app).grantPermissions(it.trim()) }
    val module = NawarsDeviceModule()
    // Gives the module a started activity as well, so showKeyboard has one to use here.
    module.appContext = AppContext(app, Robolectric.buildActivity(Activity::class.java).setup().get())
    val definition = module.definition()
    val call = System.getProperty("call", "info")
    // An arg of exactly "true" or "false" passes as a Boolean and any other arg as its string. No
    // -Darg means no argument.
    val args = listOfNotNull<Any>(System.getProperty("arg")?.let { it.toBooleanStrictOrNull() ?: it }).toTypedArray()
    val result = try {
      definition.call(call, *args)
    } catch (e: Exception) {
      "error: ${e.message}"
    }
    println("${definition.name}.$call(${args.joinToString()}) -> $result")
  }
}
