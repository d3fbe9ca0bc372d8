/*
 * Builds the text panel overlay view: it inflates the panel layout, wires the close and front
 * buttons to callbacks from the owner, and fills the container with one text view per requested
 * line. The owner forwards channel calls through handleMethodCall, which writes incoming strings
 * into those text views in order.
 */
package floatwindow

import android.content.Context
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

class TextPanel(context: Context, arguments: Map<*,*>, onClose: () -> Unit, onFront: () -> Unit) {

    var rootView: View
    /**
     * Kept in the same order as the container's children, so index i in an update targets the i-th
     * row.
     */
    val textViews = mutableListOf<TextView>()

    init {
        // Inflated without a parent because it becomes the root of an overlay window.
        rootView = LayoutInflater.from(context).inflate(R.layout.floating_panel, null)

        // 设置关闭按钮点击事件
        val container = rootView.findViewById<LinearLayout>(R.id.panel_container)
        // When the layout lacks a button, the safe call leaves it without a listener.
        rootView.findViewById<ImageView>(R.id.close_button)?.setOnClickListener{onCloseClick(onClose, it)}
        rootView.findViewById<ImageView>(R.id.front_button)?.setOnClickListener{onFrontClick(onFront, it)}

        container?.apply {
            // "num" and "fontSize" must arrive as Int; the textSize setter treats fontSize as sp.
            val len = arguments["num"] as Int
            val fontSize = arguments["fontSize"] as Int
            textViews.clear() // 清空已经添加的TextView 引用列表
            removeAllViews() // 移除之前的TextView
            repeat(len) {
                val textView = LayoutInflater.from(context).inflate(R.layout.text_item, null) as TextView
                textView.apply {
                    textSize = fontSize.toFloat()
                    // Weight 1 gives every row an equal share of the container's spare space.
                    layoutParams = LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        1f
                    )
                }
                addView(textView) // 将TextView添加到LinearLayout中
                textViews.add(textView) // 将TextView引用保存到列表中
            }
        }

    }

    companion object {
        /**
         * The clicked view is ignored; only the owner's callback runs.
         */
        private fun onCloseClick(onClose: () -> Unit, v: View) {
            onClose()
        }
        private fun onFrontClick(onFront: () -> Unit, v: View){
            onFront()
        }
    }

    /**
     * Returns false without touching result for other methods, so the plugin continues its own
     * dispatch.
     */
    fun handleMethodCall(call: MethodCall, result: MethodChannel.Result): Boolean {
        return if (call.method == "updateTextBoxText") {
            val data = call.arguments as List<String>
            updateTexts(data)
            result.success(true)
            true
        } else {
            false
        }
    }

    /**
     * Writes data[i] into the i-th text view, for as many entries as data holds.
     */
    private fun updateTexts(data: List<String>) {
        Log.d("updateText==", "更新文字框")
        repeat(data.size) {
            textViews[it].text =  data[it]
        }
    }

    /**
     * Drops only the references; the text views stay in the container.
     */
    fun clearTexts() {
        textViews.clear()
    }

}
