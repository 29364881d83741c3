/*
 * Exposes a module callable from JavaScript that reads device, app, screen, battery, network and
 * input details from Android system services, and can change the hard-keyboard soft-input setting,
 * show the keyboard or open keyboard settings. info builds one flat map and nests the maps from
 * network and keyboardState under "network" and "keyboard"; keyboardState can also be called on
 * its own. Values are read afresh through the context getter on each call, so nothing is kept
 * between calls. showKeyboard is set to run on the main queue because it works with the activity
 * window.
 */
package expo.modules.nawarsdevice

import android.Manifest
import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.BatteryManager
import android.os.Build
import android.os.Environment
import android.os.StatFs
import android.os.SystemClock
import android.provider.Settings
import android.view.InputDevice
import android.view.inputmethod.InputMethodManager
import android.webkit.WebView
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import expo.modules.kotlin.functions.Queues
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import java.net.Inet4Address
import java.util.Locale
import java.util.TimeZone

// Device information probe: reads system, app, screen, battery, network and keyboard values
// and returns them grouped in a single map.
class NawarsDeviceModule : Module() {
  /**
   * This getter is evaluated on every access, so any call made while the React context is absent
   * throws IllegalArgumentException.
   */
  private val context
    get() = appContext.reactContext ?: throw IllegalArgumentException("React context is unavailable")

  /** Whether this app holds WRITE_SECURE_SETTINGS. */
  private fun canWriteSecureSettings(): Boolean =
    context.checkSelfPermission(Manifest.permission.WRITE_SECURE_SETTINGS) == PackageManager.PERMISSION_GRANTED

  /**
   * Returns null instead of throwing when the setting is missing or unreadable, so callers can
   * report the value as unknown rather than as 0.
   */
  private fun secureInt(name: String): Int? = try {
    Settings.Secure.getInt(context.contentResolver, name)
  } catch (_: Exception) {
    null
  }

  /**
   * Keeps a device only when it is not virtual and its sources contain every SOURCE_KEYBOARD bit,
   * then pairs that list with what the current configuration says about a hardware keyboard.
   */
  private fun keyboardState(): Map<String, Any?> {
    val config = context.resources.configuration
    val devices = InputDevice.getDeviceIds().toList()
      .mapNotNull { InputDevice.getDevice(it) }
      .filter { !it.isVirtual && (it.sources and InputDevice.SOURCE_KEYBOARD) == InputDevice.SOURCE_KEYBOARD }
      .map {
        // "external" is null below Android Q, because isExternal is only available from that
        // level.
        mapOf(
          "name" to it.name,
          "external" to if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) it.isExternal else null,
          "alphabetic" to (it.keyboardType == InputDevice.KEYBOARD_TYPE_ALPHABETIC),
          "vendorId" to it.vendorId,
          "productId" to it.productId
        )
      }
    // "hardware" is true only when the configuration reports a keyboard that is not hidden, so a
    // keyboard that is present but closed gives false. "showImeWithHardKeyboard" is true for a
    // stored 1, false for any other number and null when the setting is absent.
    return mapOf(
      "hardware" to (config.keyboard != Configuration.KEYBOARD_NOKEYS &&
        config.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_NO),
      "showImeWithHardKeyboard" to secureInt("show_ime_with_hard_keyboard")?.let { it == 1 },
      "canChangeSetting" to canWriteSecureSettings(),
      "defaultIme" to Settings.Secure.getString(context.contentResolver, Settings.Secure.DEFAULT_INPUT_METHOD),
      "inputDevices" to devices
    )
  }

  /**
   * Reports only the active network. With no active network the map holds only type "none", and
   * any exception gives type "unknown" plus the message, which may itself be null.
   */
  private fun network(): Map<String, Any?> {
    return try {
      val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
      val net = cm.activeNetwork ?: return mapOf("type" to "none")
      val caps = cm.getNetworkCapabilities(net)
      // The order of checks sets precedence. For example, a network that has both Wi-Fi and VPN
      // transports is reported as "wifi", because VPN is checked after Wi-Fi.
      val type = when {
        caps == null -> "unknown"
        caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "ethernet"
        caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "wifi"
        caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "cellular"
        caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN) -> "vpn"
        else -> "other"
      }
      // When link properties are null, each field derived from them is null rather than an error.
      // "ipv4" keeps only IPv4 addresses, and "gateway" comes from the first default route.
      val link = cm.getLinkProperties(net)
      mapOf(
        "type" to type,
        "interface" to link?.interfaceName,
        "ipv4" to link?.linkAddresses?.map { it.address }?.filterIsInstance<Inet4Address>()?.map { it.hostAddress },
        "gateway" to link?.routes?.firstOrNull { it.isDefaultRoute }?.gateway?.hostAddress,
        "dns" to link?.dnsServers?.map { it.hostAddress },
        "downKbps" to caps?.linkDownstreamBandwidthKbps,
        "metered" to cm.isActiveNetworkMetered
      )
    } catch (e: Exception) {
      mapOf("type" to "unknown", "error" to e.message)
    }
  }

  private fun info(): Map<String, Any?> {
    val am = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
    // getMemoryInfo fills the MemoryInfo object in place.
    val memInfo = ActivityManager.MemoryInfo().also { am.getMemoryInfo(it) }
    // Reads statistics for the data partition. availableBytes counts the space that apps can use.
    val stat = StatFs(Environment.getDataDirectory().path)
    val dm = context.resources.displayMetrics
    val config = context.resources.configuration
    val pkg = context.packageManager.getPackageInfo(context.packageName, 0)

    // Passing a null receiver registers nothing. The call returns the last sticky
    // ACTION_BATTERY_CHANGED intent, or null if there is none.
    val battery = context.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
    val level = battery?.let {
      val lvl = it.getIntExtra(BatteryManager.EXTRA_LEVEL, -1)
      val scale = it.getIntExtra(BatteryManager.EXTRA_SCALE, -1)
      // Converts to a percent with integer division, so a level of 57 on a scale of 200 gives
      // 5700/200 = 28. A missing extra (-1) or a zero scale gives null.
      if (lvl >= 0 && scale > 0) (lvl * 100) / scale else null
    }
    // Any nonzero plug type counts as charging, and a missing battery intent counts as not
    // charging.
    val isCharging = (battery?.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) ?: 0) != 0
    // WebView.getCurrentWebViewPackage exists only from Android O and can return null, so the
    // fields read from it use null-aware calls.
    val webView = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) WebView.getCurrentWebViewPackage() else null

    // Computes the physical size from pixels and the dpi of each axis. For example, 1080 px at 400
    // xdpi is 2.7 in and 2400 px at 400 ydpi is 6 in.
    val widthIn = dm.widthPixels / dm.xdpi.toDouble()
    val heightIn = dm.heightPixels / dm.ydpi.toDouble()
    // The diagonal is then rounded to one decimal: 6.58 becomes round(65.8) = 66, which gives 6.6.
    val screenInches = Math.sqrt(widthIn * widthIn + heightIn * heightIn)

    // "isTablet" uses a smallest width of 600 dp or more. Any orientation other than landscape,
    // including undefined, is reported as "portrait". "appBuild" is a long version code from
    // Android P, and older levels widen the int.
    return mapOf(
      // identity
      "manufacturer" to Build.MANUFACTURER,
      "brand" to Build.BRAND,
      "model" to Build.MODEL,
      "device" to Build.DEVICE,
      "product" to Build.PRODUCT,
      "hardware" to Build.HARDWARE,
      "board" to Build.BOARD,
      "deviceName" to Settings.Global.getString(context.contentResolver, "device_name"),
      "androidId" to Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID),
      // system
      "osVersion" to Build.VERSION.RELEASE,
      "sdkInt" to Build.VERSION.SDK_INT,
      "securityPatch" to Build.VERSION.SECURITY_PATCH,
      "buildId" to Build.ID,
      "buildDisplay" to Build.DISPLAY,
      "fingerprint" to Build.FINGERPRINT,
      "kernel" to System.getProperty("os.version"),
      "abis" to Build.SUPPORTED_ABIS.toList(),
      // hardware/system
      "cpuCores" to Runtime.getRuntime().availableProcessors(),
      "ramTotal" to memInfo.totalMem,
      "ramAvailable" to memInfo.availMem,
      "lowRamDevice" to am.isLowRamDevice,
      "storageTotal" to stat.totalBytes,
      "storageFree" to stat.availableBytes,
      // screen
      "screenWidthPx" to dm.widthPixels,
      "screenHeightPx" to dm.heightPixels,
      "screenInches" to Math.round(screenInches * 10) / 10.0,
      "density" to dm.density,
      "densityDpi" to dm.densityDpi,
      "fontScale" to config.fontScale,
      "smallestWidthDp" to config.smallestScreenWidthDp,
      "isTablet" to (config.smallestScreenWidthDp >= 600),
      "orientation" to if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) "landscape" else "portrait",
      // locale
      "locale" to Locale.getDefault().toLanguageTag(),
      "timezone" to TimeZone.getDefault().id,
      // app
      "appId" to context.packageName,
      "appVersion" to pkg.versionName,
      "appBuild" to if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) pkg.longVersionCode else @Suppress("DEPRECATION") pkg.versionCode.toLong(),
      "appInstalledAt" to pkg.firstInstallTime,
      "appUpdatedAt" to pkg.lastUpdateTime,
      // webview
      "webViewPackage" to webView?.packageName,
      "webViewVersion" to webView?.versionName,
      // battery
      "batteryLevel" to level,
      "charging" to isCharging,
      // process / network / keyboard
      "uptimeMs" to SystemClock.elapsedRealtime(),
      "network" to network(),
      "keyboard" to keyboardState()
    )
  }

  override fun definition() = ModuleDefinition {
    Name("NawarsDevice")

    // No queue is set for this function, unlike showKeyboard.
    AsyncFunction("info") { -> info() }

    AsyncFunction("keyboardState") { -> keyboardState() }

    // Toggle whether an attached hardware keyboard keeps the on-screen keyboard visible —
    // settings.secure:show_ime_with_hard_keyboard. Needs WRITE_SECURE_SETTINGS.
    // Returns false when the permission is missing or the write threw.
    AsyncFunction("setShowImeWithHardKeyboard") { show: Boolean ->
      if (!canWriteSecureSettings()) return@AsyncFunction false
      // The value of the try expression is returned: putInt's own Boolean result when it succeeds,
      // or false when it throws.
      try {
        Settings.Secure.putInt(context.contentResolver, "show_ime_with_hard_keyboard", if (show) 1 else 0)
      } catch (_: Exception) {
        false
      }
    }

    // Force the soft keyboard up for the focused view (or the decor view when nothing is
    // focused). Returns the result of the input-method manager's showSoftInput call.
    AsyncFunction("showKeyboard") {
      // With no current activity, for example while the app is in the background, the function
      // returns false and does not touch the keyboard.
      val activity = appContext.currentActivity ?: return@AsyncFunction false
      val view = activity.currentFocus ?: activity.window.decorView
      // Asks both the insets controller and the input method manager to show the keyboard. Only
      // showSoftInput's result is returned.
      WindowCompat.getInsetsController(activity.window, view).show(WindowInsetsCompat.Type.ime())
      val imm = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
      imm.showSoftInput(view, 0)
    }.runOnQueue(Queues.MAIN)

    // Open Android's physical-keyboard settings screen. Tries the hardware-keyboard page first,
    // then the input-method page, then the root settings app — whichever the device exposes.
    // Returns true if a screen opened.
    AsyncFunction("openKeyboardSettings") {
      // any stops at the first action whose startActivity does not throw, so later screens are
      // tried only when earlier ones fail to launch. NEW_TASK is added because the launch goes
      // through the module context rather than an activity.
      listOf(
        Settings.ACTION_HARD_KEYBOARD_SETTINGS,
        Settings.ACTION_INPUT_METHOD_SETTINGS,
        Settings.ACTION_SETTINGS
      ).any { action ->
        try {
          context.startActivity(Intent(action).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
          true
        } catch (_: Exception) {
          false
        }
      }
    }
  }
}
