/*
 * Checks the plugin's answers on the system.windows channel and the overlay windows it leaves
 * behind, under Robolectric at 440 dpi, where a dp is 2.75 px. Before each test, a freshly set-up
 * activity is created and the plugin is attached to the engine and to that activity. call delivers
 * through the stub messenger and idles the main looper, so anything the call posted has run before
 * its answer is checked. show grants the overlay permission first, and overlays are the window
 * manager's views other than the activity's decor view.
 */
package floatwindow

import android.app.Activity
import android.content.Context.WINDOW_SERVICE
import android.content.Intent
import android.os.Looper
import android.provider.Settings
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.widget.LinearLayout
import android.widget.TextView
import io.flutter.embedding.engine.plugins.FlutterPlugin.FlutterPluginBinding
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.BinaryMessenger
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowWindowManagerImpl

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "440dpi")
class FloatWindowPluginTest {

    private val app = RuntimeEnvironment.getApplication()
    private val messenger = BinaryMessenger()
    private val plugin = FloatWindowPlugin()
    private lateinit var activity: Activity

    @Before
    fun attach() {
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        plugin.onAttachedToEngine(FlutterPluginBinding(app, messenger))
        plugin.onAttachedToActivity(ActivityPluginBinding(activity))
    }

    private fun call(method: String, arguments: Any? = null): Any? {
        // Starting from a marker rather than null lets a test tell an answer of null from no
        // answer at all.
        var answer: Any? = "no answer"
        messenger.invokeMethod("system.windows", method, arguments) { answer = it }
        // The engine delivers each call on the main thread, which then runs what the call posted.
        shadowOf(Looper.getMainLooper()).idle()
        return answer
    }

    /**
     * Every size and position is in dp; the width 120.7 tests how fractions are dropped.
     */
    private fun args(type: Int, num: Int = 3) =
        mapOf("type" to type, "width" to 120.7, "height" to 100.0, "left" to 10.0, "top" to 20.0, "num" to num, "fontSize" to 14)

    private fun show(type: Int, num: Int = 3): Any? {
        ShadowSettings.setCanDrawOverlays(true)
        return call("show", args(type, num))
    }

    private fun overlays(): List<View> = Shadow.extract<ShadowWindowManagerImpl>(app.getSystemService(WINDOW_SERVICE))
        .views.filter { it !== activity.window.decorView }

    /**
     * This works only while a single panel is up: a bubble has no panel_container, so the !!
     * throws.
     */
    private fun rows() = overlays().single().findViewById<LinearLayout>(R.id.panel_container)!!
        .let { c -> List(c.childCount) { c.getChildAt(it) as TextView } }

    @Test
    fun isSupportedFollowsTheOverlayPermission() {
        assertEquals(false, call("isSupported"))
        ShadowSettings.setCanDrawOverlays(true)
        assertEquals(true, call("isSupported"))
    }

    @Test
    fun showWithoutPermissionOpensTheSettingsAndShowsNothing() {
        assertEquals(false, call("show", args(0)))
        assertEquals(listOf<View>(), overlays())
        // The toast text is compared exactly, so any change to the plugin's message fails here.
        assertEquals("请开启悬浮窗权限", ShadowToast.getTextOfLatestToast())
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, intent.action)
        // The settings screen is opened for this app's own package, given as a package URI.
        assertEquals("package:" + app.packageName, intent.dataString)
    }

    @Test
    fun showPanelPlacesRowsAndWindowInPixels() {
        assertEquals(true, show(0))
        val params = overlays().single().layoutParams as WindowManager.LayoutParams
        // 120.7 dp is taken as 120 dp, 330 px at density 2.75; 10 dp rounds from 27.5 to 28 px.
        assertEquals(listOf(330, 275, 28, 55), listOf(params.width, params.height, params.x, params.y))
        assertEquals(3, rows().size)
        // The font size of 14 is scaled by the same 2.75, so each row's text is 38.5 px.
        assertEquals(14 * 2.75f, rows()[0].textSize, 0.01f)
    }

    @Test
    fun updateTextBoxTextFillsRowsInOrderAndLeavesTheRest() {
        show(0)
        assertEquals(true, call("updateTextBoxText", listOf("a", "b", "c")))
        // Two texts for three rows overwrite only the first two, so the third row keeps its old
        // text.
        assertEquals(true, call("updateTextBoxText", listOf("x", "y")))
        assertEquals(listOf("x", "y", "c"), rows().map { it.text.toString() })
    }

    @Test
    fun secondShowReplacesTheFirstWindow() {
        show(0, num = 2)
        show(0, num = 4)
        // single() inside rows() passes only if the first window is gone, and four rows show the
        // window is the second one.
        assertEquals(4, rows().size)
    }

    @Test
    fun closeButtonsTakeTheWindowDown() {
        // Type 0 is the panel and type 1 the bubble; both layouts carry a close_button with the
        // same id.
        for (type in 0..1) {
            assertEquals(true, show(type))
            overlays().single().findViewById<View>(R.id.close_button)!!.performClick()
            assertEquals(listOf<View>(), overlays())
            assertEquals(false, call("isActive"))
        }
    }

    @Test
    fun showWithAnUnknownTypeShowsNothing() {
        // Type 2 is neither a panel nor a bubble, so show answers false even with the permission
        // granted.
        assertEquals(false, show(2))
        assertEquals(listOf<View>(), overlays())
    }

    @Test
    fun disposeEndsTheActiveWindow() {
        show(1)
        assertEquals(true, call("isActive"))
        assertEquals(true, call("dispose"))
        assertEquals(false, call("isActive"))
        assertEquals(listOf<View>(), overlays())
    }

    @Test
    fun dragMovesTheWindowByTheFingersDistance() {
        show(0)
        val view = overlays().single()
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5f, 90f, 0))
        view.dispatchTouchEvent(MotionEvent.obtain(0, 1, MotionEvent.ACTION_MOVE, 45f, 60f, 0))
        val params = view.layoutParams as WindowManager.LayoutParams
        // The finger moves +40 and −30 px, so the window moves from (28, 55), where show put it,
        // to (68, 25).
        assertEquals(listOf(28 + 40, 55 - 30), listOf(params.x, params.y))
    }

    @Test
    fun toggleFalseOpensTheHomeScreen() {
        // toggle answers null here, and only the home category of the started intent is checked.
        assertEquals(null, call("toggle", false))
        assertTrue(shadowOf(activity).nextStartedActivity.hasCategory(Intent.CATEGORY_HOME))
    }

    @Test
    fun unknownMethodAnswersNull() {
        assertEquals(null, call("nothing"))
    }

    @Test
    fun detachedPluginAnswersNoCall() {
        plugin.onDetachedFromEngine(FlutterPluginBinding(app, messenger))
        // After the plugin is detached from the engine, the call gets no answer at all, so the
        // marker is still there.
        assertEquals("no answer", call("isActive"))
    }
}
