/*
 * Drags an overlay window. A finger down records where the window and the finger are, and each
 * move sets the window to that recorded position plus the finger's offset, then has the window
 * manager lay it out again.
 */
package floatwindow

import android.view.MotionEvent
import android.view.View
import android.view.WindowManager

/**
 * Moves the window of the view it listens to by the finger's distance, through the same
 * layoutParams object that the window was added with.
 */
class DragTouchListener(private val layoutParams: WindowManager.LayoutParams, private val windowManager: WindowManager) : View.OnTouchListener {

    private var startX = 0
    private var startY = 0
    private var touchX = 0f
    private var touchY = 0f

    override fun onTouch(v: View, event: MotionEvent): Boolean {
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                // Raw coordinates are the screen's, so they stay put while the window moves.
                startX = layoutParams.x
                startY = layoutParams.y
                touchX = event.rawX
                touchY = event.rawY
            }
            MotionEvent.ACTION_MOVE -> {
                // Offsets are taken from the down point, not the last move, so truncation never
                // adds up: a finger going from raw (10, 100) to (70, 130) moves the window by
                // exactly (60, 30).
                layoutParams.x = startX + (event.rawX - touchX).toInt()
                layoutParams.y = startY + (event.rawY - touchY).toInt()
                windowManager.updateViewLayout(v, layoutParams)
            }
        }
        // Taking every event keeps the moves coming to this listener after the down, and it means
        // the root view's own onTouchEvent never runs.
        return true
    }
}
