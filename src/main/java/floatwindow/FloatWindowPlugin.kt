/*
 * Exposes a Flutter method channel that shows, removes and queries one overlay window drawn over
 * other apps, and moves the app's task to the front or sends it to the home screen. Calls from
 * Dart reach onMethodCall, which first offers them to the current text panel or bubble and
 * otherwise dispatches on the method name. A "show" call checks overlay permission, builds window
 * layout parameters from dp arguments, creates the view for the requested type, attaches a drag
 * listener and adds it to the window manager. The view's close and front buttons call back into
 * this class. The engine must attach before any call, and an activity must attach before prompts
 * or task switching.
 */
package floatwindow

import android.app.Activity
import android.app.ActivityManager
import android.content.Context
import android.content.Context.ACTIVITY_SERVICE
import android.content.Context.WINDOW_SERVICE
import android.content.Intent
import android.graphics.PixelFormat
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.view.WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
import android.view.WindowManager.LayoutParams.TYPE_SYSTEM_ALERT
import android.widget.Toast
import androidx.annotation.NonNull
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result

class FloatWindowPlugin: FlutterPlugin, MethodCallHandler, ActivityAware {

    private lateinit var channel: MethodChannel
    private lateinit var context: Context
    private lateinit var activity: Activity

    /**
     * The one overlay view currently added, or null; "isActive" reports whether it is set.
     */
    private var view: View? = null
    private lateinit var windowManager: WindowManager
    /**
     * Type 0 sets panel and type 1 sets bubble; both are cleared together with the view.
     */
    private var panel: TextPanel? = null
    private var bubble: Bubble? = null

    /**
     * Settings.canDrawOverlays exists only from API 23, so on older platforms the reflective
     * lookup throws and this returns true.
     */
    private fun hasOverlayPermission(): Boolean {
        return try {
            // 通过反射调用 Settings.canDrawOverlays，失败时视为已授权
            val checkPermission = Settings::class.java.getDeclaredMethod("canDrawOverlays", Context::class.java)
            checkPermission.invoke(null, context)  as Boolean// 必须传递参数 context
        } catch (e: Exception) {
            Log.e("checkPermission", Log.getStackTraceString(e))
            true
        }
    }

    private fun removeFloatView() {

        // removeView throws for a view that was never added, so removal and the reset of view,
        // panel and bubble happen only while the view has a parent, which addView sets at once.
        if (!isNull(view?.parent)) {
            if (!isNull(windowManager)){
                windowManager.removeView(view)
                panel?.clearTexts()
                view = null
                panel = null
                bubble = null
            }
        }
    }

    /**
     * Uses the attached activity's task id, so onAttachedToActivity must have run;
     * MOVE_TASK_WITH_HOME keeps the home screen behind the task.
     */
    private fun bringAppToFront() {
        val am = context.getSystemService(ACTIVITY_SERVICE) as ActivityManager
        am.moveTaskToFront(activity.taskId, ActivityManager.MOVE_TASK_WITH_HOME)
    }

    private fun showWindow(arguments: Map<*, *>): Boolean {


        // Removes any earlier overlay first, so repeated "show" calls replace the window instead
        // of stacking windows.
        if (view != null) {
            removeFloatView()
        }

        // Without permission the user sees a toast and the settings page for this package, and
        // "show" answers false; Dart can call "show" again after permission is granted.
        if (!hasOverlayPermission()) {
            Toast.makeText(context, "请开启悬浮窗权限", Toast.LENGTH_SHORT).show()
            // 如果没有权限，跳转到悬浮窗权限设置页
            val goToSettings: Intent = Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION)
            goToSettings.setData(Uri.parse("package:" + context.packageName))
            activity.startActivity(goToSettings)
            return false
        }

        val displayMetrics = context.resources.displayMetrics
        val layoutParams = WindowManager.LayoutParams()
        // API 26 and later only accept TYPE_APPLICATION_OVERLAY for app overlays; older releases
        // use TYPE_SYSTEM_ALERT.
        layoutParams.type = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) TYPE_APPLICATION_OVERLAY else TYPE_SYSTEM_ALERT
        layoutParams.format = PixelFormat.RGBA_8888
        // Not focusable keeps key input with the app underneath, and not touch-modal lets touches
        // outside the window reach the windows behind it.
        layoutParams.flags =
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
        // Dart doubles arrive as Double and are truncated before conversion, e.g. width 120.7
        // becomes 120 dp.
        layoutParams.width = dpToPx((arguments["width"] as Double).toInt())
        layoutParams.height = dpToPx((arguments["height"] as Double).toInt())
        // With TOP|LEFT gravity, x and y are offsets from the screen's top-left corner, so "left"
        // and "top" map directly onto them.
        layoutParams.gravity = Gravity.TOP or Gravity.LEFT
        layoutParams.x = dpToPx((arguments["left"] as Double).toInt())
        layoutParams.y = dpToPx((arguments["top"] as Double).toInt())

        // For any type other than 0 or 1 no view is created here.
        when (arguments["type"] as Int) {
            0 -> {
                panel = TextPanel(this.context, arguments ,this::onCloseClicked, this::onFrontClicked)
                this.view = panel?.rootView
            }
            1 -> {
                layoutParams.width = dpToPx((arguments["width"] as Double).toInt())
                layoutParams.x = dpToPx((arguments["left"] as Double).toInt())
                bubble = Bubble(this.context, arguments, this::onCloseClicked, this::onFrontClicked)
                view = bubble!!.createView()
            }

        }

        //悬浮视图为空没加载出来，返回false
        view ?: return false


        // The listener receives the same layoutParams object that addView uses, together with the
        // window manager.
        view!!.setOnTouchListener(DragTouchListener(layoutParams, windowManager))

        windowManager.addView(view, layoutParams)
        return true
    }

    /**
     * Rounds to the nearest pixel, e.g. 10 dp at density 2.75 gives 27.5 + 0.5 = 28.0, so 28 px.
     */
    private fun dpToPx(dp: Int): Int {
        val density: Float = context.resources.displayMetrics.density
        return (dp * density + 0.5f).toInt()
    }

    private fun isNull(obj: Any?): Boolean {
        return obj == null
    }

    /**
     * Context is set before the window manager is fetched from it; the activity arrives later
     * through onAttachedToActivity.
     */
    override fun onAttachedToEngine(@NonNull flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
        context = flutterPluginBinding.applicationContext
        channel = MethodChannel(flutterPluginBinding.binaryMessenger, "system.windows")
        channel.setMethodCallHandler(this)
        windowManager = context.getSystemService(WINDOW_SERVICE) as WindowManager
    }

    override fun onMethodCall(@NonNull call: MethodCall, @NonNull result: Result) {
        // A helper returning true has already answered result, so dispatch stops there.
        if(panel?.handleMethodCall(call, result) == true) return //null强制比较非null，不能像动态语言那样if(panel变量)
        if(bubble?.handleMethodCall(call, result) == true) return
        when (call.method) {
            "isSupported" -> {
                result.success(hasOverlayPermission())
            }

            "dispose" -> {
                removeFloatView()
                result.success(true)
            }

            "show" -> {
                // Arguments must be a map with width, height, left and top as doubles and type as
                // an int.
                result.success(showWindow(call.arguments as Map<*, *>))
            }

            "isActive" -> {
                result.success((view != null))
            }

            "toggle" -> {
                // True brings this app's task forward; false launches the home screen, sending the
                // app to the background.
                if(call.arguments as Boolean) bringAppToFront()
                else {
                    //返回桌面
                    val intent = Intent(Intent.ACTION_MAIN).apply {
                        addCategory(Intent.CATEGORY_HOME)
                    }
                    activity.startActivity(intent)
                }
                result.success(null)
            }

            else -> result.success(null)
        }
    }

    /**
     * Passed to TextPanel and Bubble as a method reference; closing only removes the overlay
     * window.
     */
    private fun onCloseClicked(){
        removeFloatView()
    }

    private fun onFrontClicked(){
        bringAppToFront()
    }

    /**
     * Only detaches the handler; an overlay that is still showing is not removed here.
     */
    override fun onDetachedFromEngine(@NonNull binding: FlutterPlugin.FlutterPluginBinding) {
        channel.setMethodCallHandler(null)
    }

    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
       this.activity = binding.activity
    }

    /**
     * The activity field keeps the previous activity until a reattach replaces it.
     */
    override fun onDetachedFromActivityForConfigChanges() {
    }

    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
        onAttachedToActivity(binding)
    }

    override fun onDetachedFromActivity() {
    }
}
