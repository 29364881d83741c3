/*
 * Exercises the device module under Robolectric by calling its functions by name through its
 * definition, as the host would. Each test first changes the emulated system: sticky battery
 * broadcasts, shadow network capabilities, secure settings, granted permissions, the current
 * activity or activity resolution. It then checks what info, keyboardState,
 * setShowImeWithHardKeyboard, showKeyboard or openKeyboardSettings return. The module starts with
 * the application context and no activity, so a test that needs an activity attaches one itself.
 */
package expo.modules.nawarsdevice

import android.Manifest
import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.BatteryManager
import android.provider.Settings
import android.view.inputmethod.InputMethodManager
import expo.modules.kotlin.AppContext
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

@Suppress("UNCHECKED_CAST", "DEPRECATION")
@RunWith(RobolectricTestRunner::class)
class NawarsDeviceModuleTest {
  private val app = RuntimeEnvironment.getApplication()
  /**
   * JUnit builds a new test instance per test, so each test gets its own module and context.
   */
  private val module = NawarsDeviceModule().apply { appContext = AppContext(app) }
  /**
   * The secure setting that the keyboard functions read and write; tests set it directly to
   * control what they see.
   */
  private val ime = "show_ime_with_hard_keyboard"

  /**
   * Rebuilds the definition on every call; an unknown name throws IllegalArgumentException, and an
   * exception thrown by a function body is rethrown here.
   */
  private fun call(name: String, vararg args: Any?) = module.definition().call(name, *args)

  private fun info() = call("info") as Map<String, Any?>

  @Test
  fun infoGroupsDeviceAppNetworkAndKeyboardValues() {
    val info = info()
    assertEquals(app.packageName, info["appId"])
    // Expects the SDK level that Robolectric runs these tests under.
    assertEquals(35, info["sdkInt"])
    assertTrue((info["network"] as Map<*, *>).containsKey("type"))
    // The keyboard entry of info must equal a separate keyboardState call.
    assertEquals(call("keyboardState"), info["keyboard"])
  }

  @Test
  fun batteryLevelNeedsBothExtrasAndChargingFollowsThePlug() {
    // Each call sends a fresh sticky broadcast that carries only the given extras, then reads
    // info.
    fun battery(vararg extras: Pair<String, Int>): Map<String, Any?> {
      val intent = Intent(Intent.ACTION_BATTERY_CHANGED)
      extras.forEach { intent.putExtra(it.first, it.second) }
      app.sendStickyBroadcast(intent)
      return info()
    }
    val level = BatteryManager.EXTRA_LEVEL
    val scale = BatteryManager.EXTRA_SCALE
    // A level of 45 on a scale of 50 is reported as 90, a percentage.
    assertEquals(90, battery(level to 45, scale to 50)["batteryLevel"])
    assertEquals(false, info()["charging"])
    // A missing level, or a zero scale on the next line, gives null rather than a number.
    assertNull(battery(scale to 50)["batteryLevel"])
    assertNull(battery(level to 45, scale to 0)["batteryLevel"])
    assertEquals(true, battery(BatteryManager.EXTRA_PLUGGED to BatteryManager.BATTERY_PLUGGED_USB)["charging"])
  }

  @Test
  fun networkTypeFollowsTransportOrder() {
    val cm = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    fun type(vararg transports: Int): Any? {
      val caps = ShadowNetworkCapabilities.newInstance()
      transports.forEach { shadowOf(caps).addTransportType(it) }
      shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
      return (info()["network"] as Map<*, *>)["type"]
    }
    // Each pair is added in a different order, so the checks show that ethernet beats wifi, wifi
    // beats cellular and cellular beats vpn whatever the order.
    assertEquals("ethernet", type(NetworkCapabilities.TRANSPORT_WIFI, NetworkCapabilities.TRANSPORT_ETHERNET))
    assertEquals("wifi", type(NetworkCapabilities.TRANSPORT_CELLULAR, NetworkCapabilities.TRANSPORT_WIFI))
    assertEquals("cellular", type(NetworkCapabilities.TRANSPORT_VPN, NetworkCapabilities.TRANSPORT_CELLULAR))
    assertEquals("vpn", type(NetworkCapabilities.TRANSPORT_VPN))
    // With no active default network, the map shrinks to a single type of none.
    shadowOf(cm).setDefaultNetworkActive(false)
    assertEquals(mapOf("type" to "none"), info()["network"])
  }

  @Test
  fun keyboardStateReadsShowImeAsUnknownTrueOrFalse() {
    fun showIme() = (call("keyboardState") as Map<String, Any?>)["showImeWithHardKeyboard"]
    // An unset setting reads as null, not false.
    assertNull(showIme())
    Settings.Secure.putInt(app.contentResolver, ime, 1)
    assertEquals(true, showIme())
    Settings.Secure.putInt(app.contentResolver, ime, 0)
    assertEquals(false, showIme())
    assertEquals(false, (call("keyboardState") as Map<String, Any?>)["canChangeSetting"])
  }

  @Test
  fun setShowImeWithHardKeyboardWritesOnlyWithThePermission() {
    Settings.Secure.putInt(app.contentResolver, ime, 0)
    // Without WRITE_SECURE_SETTINGS the call returns false and leaves the stored 0 alone.
    assertEquals(false, call("setShowImeWithHardKeyboard", true))
    assertEquals(0, Settings.Secure.getInt(app.contentResolver, ime))
    shadowOf(app).grantPermissions(Manifest.permission.WRITE_SECURE_SETTINGS)
    assertEquals(true, call("setShowImeWithHardKeyboard", true))
    assertEquals(1, Settings.Secure.getInt(app.contentResolver, ime))
  }

  @Test
  fun showKeyboardNeedsAnActivity() {
    // With no current activity the keyboard can't be shown.
    assertEquals(false, call("showKeyboard"))
    val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    module.appContext.currentActivity = activity
    assertEquals(true, call("showKeyboard"))
    assertTrue(shadowOf(activity.getSystemService(InputMethodManager::class.java)).isSoftInputVisible)
  }

  @Test
  fun openKeyboardSettingsFallsBackToTheNextScreen() {
    assertEquals(true, call("openKeyboardSettings"))
    assertEquals(Settings.ACTION_HARD_KEYBOARD_SETTINGS, shadowOf(app).nextStartedActivity.action)
    // From here on, starting an activity succeeds only if something resolves the intent, so with
    // nothing registered every screen fails.
    shadowOf(app).checkActivities(true)
    assertEquals(false, call("openKeyboardSettings"))
    val settings = ComponentName("com.android.settings", "Settings")
    shadowOf(app.packageManager).addActivityIfNotPresent(settings)
    // Registering only the input method settings screen makes the fallback resolve.
    shadowOf(app.packageManager).addIntentFilterForActivity(
      settings, IntentFilter(Settings.ACTION_INPUT_METHOD_SETTINGS).apply { addCategory(Intent.CATEGORY_DEFAULT) })
    assertEquals(true, call("openKeyboardSettings"))
    assertEquals(Settings.ACTION_INPUT_METHOD_SETTINGS, shadowOf(app).nextStartedActivity.action)
  }

  @Test
  fun callsFailOnceTheContextIsGone() {
    // Dropping the context makes three functions throw this message, while openKeyboardSettings
    // returns false instead.
    module.appContext.reactContext = null
    for (job in listOf({ call("info") }, { call("keyboardState") }, { call("setShowImeWithHardKeyboard", true) })) {
      assertEquals("React context is unavailable", runCatching(job).exceptionOrNull()?.message)
    }
    assertEquals(false, call("openKeyboardSettings"))
  }
}
