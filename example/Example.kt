// The start: does the Flutter engine's part under Robolectric (attaches the plugin to the engine
// and to a started activity), then delivers an app's calls on system.windows and prints each
// call, its answer and what the overlay then shows.
package floatwindow

import android.app.Activity
import android.content.Context.WINDOW_SERVICE
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.widget.LinearLayout
import android.widget.TextView
import io.flutter.embedding.engine.plugins.FlutterPlugin.FlutterPluginBinding
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.BinaryMessenger
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowWindowManagerImpl

@RunWith(RobolectricTestRunner::class)
class Example {

    /**
     * The application context is what the plugin gets as its engine context, and its window
     * service is where the overlay windows are found.
     */
    private val app = RuntimeEnvironment.getApplication()
    private val messenger = BinaryMessenger()
    private lateinit var activity: Activity

    /**
     * The shadow window manager lists every added view, including the activity's decor view, which
     * is skipped; singleOrNull gives null when no overlay is up or when more than one is.
     */
    private fun overlay(): View? = Shadow.extract<ShadowWindowManagerImpl>(app.getSystemService(WINDOW_SERVICE))
        .views.singleOrNull { it !== activity.window.decorView }

    /** Shows the state after each step: the overlay, and any screen that the step opened. */
    private fun report() {
        // Runs whatever the call or tap posted to the main thread, so the state read below has
        // settled.
        shadowOf(Looper.getMainLooper()).idle()
        val view = overlay()
        // Window params are in pixels; with no overlay they are null and the line prints none.
        val p = view?.layoutParams as WindowManager.LayoutParams?
        val rows = view?.findViewById<LinearLayout>(R.id.panel_container)
            ?.let { c -> List(c.childCount) { (c.getChildAt(it) as TextView).text } }
        // Only the panel layout has panel_container, so its absence marks the bubble.
        println("    overlay: " + if (p == null) "none" else
            "${if (rows == null) "bubble" else "panel, rows $rows"}, ${p.width}x${p.height} px at (${p.x}, ${p.y})")
        // Reading nextStartedActivity takes the intent off Robolectric's queue, so each screen
        // that opens prints once.
        shadowOf(activity).nextStartedActivity?.let { println("    started: ${it.action} ${it.dataString ?: it.categories}") }
    }

    private fun call(method: String, arguments: Any? = null) {
        // The stub messenger calls the handler directly, so an answer given during the call prints
        // before the report; with no handler, nothing prints.
        messenger.invokeMethod("system.windows", method, arguments) { println("$method $arguments -> $it") }
        report()
    }

    private fun click(id: Int, name: String) {
        println("tap on $name")
        overlay()!!.findViewById<View>(id)!!.performClick()
        report()
    }

    @Test
    fun run() {
        // setup() takes the activity through create, start and resume, giving the plugin a running
        // activity to start screens from.
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val plugin = FloatWindowPlugin()
        plugin.onAttachedToEngine(FlutterPluginBinding(app, messenger))
        plugin.onAttachedToActivity(ActivityPluginBinding(activity))
        // Type 0 asks for a panel with num text rows, type 1 for a bubble; sizes and positions are
        // in dp.
        val panel = mapOf("type" to 0, "width" to 200.0, "height" to 120.0, "left" to 16.0, "top" to 40.0, "num" to 3, "fontSize" to 16)
        val bubble = mapOf("type" to 1, "width" to 80.0, "height" to 40.0, "left" to 0.0, "top" to 200.0)
        call("isSupported")
        // Without the overlay permission, show answers false and opens the permission settings
        // screen.
        call("show", panel)
        println("(in that screen the person grants the overlay permission)")
        ShadowSettings.setCanDrawOverlays(true)
        call("isSupported")
        call("show", panel)
        call("updateTextBoxText", listOf("first", "second", "third"))
        println("drag by (60, 30)")
        // The finger moves 60 and 30 px from where it went down, so the window moves by that much.
        overlay()!!.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10f, 100f, 0))
        overlay()!!.dispatchTouchEvent(MotionEvent.obtain(0, 1, MotionEvent.ACTION_MOVE, 70f, 130f, 0))
        report()
        click(R.id.front_button, "front")
        click(R.id.close_button, "close")
        call("isActive")
        call("show", bubble)
        click(R.id.close_button, "close")
        call("show", bubble)
        call("toggle", true)
        call("toggle", false)
        call("isActive")
        call("dispose")
        call("isActive")
    }
}
