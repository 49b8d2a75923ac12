package com.solroro.canvas.drawing

import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import com.solroro.canvas.CanvasTest
import com.solroro.canvas.Model.DataModels.ExperienceFeedDataModel
import com.solroro.canvas.R
import com.solroro.canvas.Utils.AppConfig
import com.solroro.canvas.View.Activity.MainActivity
import com.solroro.canvas.View.Fragment.ExpPageFragment
import com.solroro.canvas.View.Fragment.ExperienceFeedFragment
import com.solroro.canvas.View.Fragment.ProjectCreationFragment
import com.solroro.canvas.View.Fragment.SavedItemsFragment
import com.solroro.canvas.View.Fragment.TextEditorFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowDialog
import java.io.File

/** The text artwork editor, reached from a Text experience's start button, and its saved layouts. */
class TextArtworkTest : CanvasTest() {

    /** Home feed with one Text experience; opens its page and presses start: the text editor shows. */
    private fun openTextEditor(): Pair<MainActivity, TextEditorFragment> {
        server.drawingConfig()
        AppConfig.setToken(server.addUser("tess@example.com"))
        AppConfig.setWasOnboardingShowed(true)
        val itemJson = """{"id":"f1","type":0,"experience":{"id":"e1","name":"Words","lod":1,"longDescription":[],
            "poster":{"aspectRatio":1.0,"params":{"url":"https://media.example/poster.png"},"type":"Image"},
            "shortDescription":"Write it","imageType":"Text","product":"canvas"},"uiElement":{"aspectRatio":1.0,"params":{},"type":"Image"},"params":null}"""
        server.addFeed("""{"id":"home","name":"Home","description":"","feedItems":[$itemJson]}""")
        val main = openMain()
        val feed = waitFor { main.supportFragmentManager.findFragmentByTag(ExperienceFeedFragment.TAG) as ExperienceFeedFragment? }
        feed.handleFeedItemClick(Gson().fromJson(itemJson, ExperienceFeedDataModel.FeedItem::class.java))
        val page = waitFor { main.supportFragmentManager.findFragmentByTag(ExpPageFragment.TAG)?.takeIf { it.isResumed } as ExpPageFragment? }
        page.startExperienceWithItem(null)
        val editor = waitFor { main.supportFragmentManager.findFragmentByTag(TextEditorFragment.TAG)?.takeIf { it.isResumed } as TextEditorFragment? }
        idle()
        return main to editor
    }

    /** Opens the text dialog with the editor's button, types [text] (nothing when empty) and presses its Done. */
    private fun writeText(editor: TextEditorFragment, text: String, nextFont: Boolean = false) {
        editor.requireView().requireViewById<View>(R.id.btnNewText).performClick()
        idle()
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        if (text.isNotEmpty()) dialog.requireViewById<EditText>(R.id.editText).setText(text)
        if (nextFont) dialog.requireViewById<View>(R.id.btnFont).performClick()
        dialog.requireViewById<View>(R.id.btnDone).performClick()
        idle()
        assertFalse(dialog.isShowing)
    }

    private fun texts(editor: TextEditorFragment): List<String> {
        val layout = editor.requireView().requireViewById<ViewGroup>(R.id.workingLayout)
        return (0 until layout.childCount).map { (layout.getChildAt(it) as TextView).text.toString() }
    }

    /** A finger (or two) on the activity's window: [points] are screen positions, one pair per pointer. */
    private fun finger(main: MainActivity, action: Int, down: Long, vararg points: Pair<Float, Float>) {
        val props = Array(points.size) { i -> MotionEvent.PointerProperties().apply { id = i; toolType = MotionEvent.TOOL_TYPE_FINGER } }
        val coords = Array(points.size) { i -> MotionEvent.PointerCoords().apply { x = points[i].first; y = points[i].second; pressure = 1f; size = 1f } }
        val event = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, points.size, props, coords, 0, 0, 1f, 1f, 0, 0, 0, 0)
        main.window.decorView.dispatchTouchEvent(event)
        event.recycle()
        idle(50)
    }

    /** The screen position of a view's centre (its pivot: it stays there when turned or scaled). */
    private fun centre(view: View): Pair<Float, Float> {
        val at = IntArray(2).also { (view.parent as View).getLocationOnScreen(it) }
        return at[0] + view.x + view.width / 2f to at[1] + view.y + view.height / 2f
    }

    @Test
    fun textIsMovedRotatedScaledAndTrashed() {
        val (main, editor) = openTextEditor()
        writeText(editor, "Hello")
        idle()
        val label = editor.requireView().requireViewById<ViewGroup>(R.id.workingLayout).getChildAt(0) as TextView
        val root = editor.requireView()
        val (x, y) = centre(label)
        val x0 = label.x
        val y0 = label.y
        // one finger drags the text 100 px right and 60 px down
        val down = SystemClock.uptimeMillis()
        finger(main, MotionEvent.ACTION_DOWN, down, x to y)
        finger(main, MotionEvent.ACTION_MOVE, down, x + 50 to y + 30)
        finger(main, MotionEvent.ACTION_MOVE, down, x + 100 to y + 60)
        finger(main, MotionEvent.ACTION_UP, down, x + 100 to y + 60)
        assertEquals(x0 + 100, label.x, 1f)
        assertEquals(y0 + 60, label.y, 1f)
        // two fingers on it turn it by 90 degrees and spread to twice their distance
        val (cx, cy) = centre(label)
        val down2 = SystemClock.uptimeMillis()
        finger(main, MotionEvent.ACTION_DOWN, down2, cx - 20 to cy)
        finger(main, MotionEvent.ACTION_POINTER_DOWN or (1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT), down2, cx - 20 to cy, cx + 20 to cy)
        finger(main, MotionEvent.ACTION_MOVE, down2, cx to cy - 40, cx to cy + 40)
        finger(main, MotionEvent.ACTION_POINTER_UP or (1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT), down2, cx to cy - 40, cx to cy + 40)
        finger(main, MotionEvent.ACTION_UP, down2, cx to cy - 40)
        assertEquals(90f, label.rotation, 1f)
        assertEquals(2f, label.scaleX, 0.05f)
        assertEquals(listOf("Hello"), texts(editor))
        // dragged onto the trash can: the text goes, the placeholder is back
        val trash = root.requireViewById<View>(R.id.trash_icon_bg)
        val (tx, ty) = centre(trash)
        val (sx, sy) = centre(label)
        val down3 = SystemClock.uptimeMillis()
        finger(main, MotionEvent.ACTION_DOWN, down3, sx to sy)
        finger(main, MotionEvent.ACTION_MOVE, down3, (sx + tx) / 2 to (sy + ty) / 2)
        finger(main, MotionEvent.ACTION_MOVE, down3, tx to ty)
        finger(main, MotionEvent.ACTION_UP, down3, tx to ty)
        assertEquals(emptyList<String>(), texts(editor))
        assertEquals(View.VISIBLE, root.requireViewById<View>(R.id.placeholder_image).visibility)
    }

    @Test
    fun textIsTypedInAFontAndExportedWithItsOutline() {
        val (main, editor) = openTextEditor()
        val root = editor.requireView()
        val placeholder = root.requireViewById<View>(R.id.placeholder_image)
        val done = root.requireViewById<View>(R.id.btnDone)
        // an empty text is refused: nothing on the canvas, no Done
        writeText(editor, "")
        assertEquals(emptyList<String>(), texts(editor))
        assertEquals(View.VISIBLE, placeholder.visibility)
        assertFalse(done.isClickable)
        // a typed text in another font lands on the canvas
        writeText(editor, "Hello", nextFont = true)
        assertEquals(listOf("Hello"), texts(editor))
        assertEquals(View.GONE, placeholder.visibility)
        assertTrue(done.isClickable)
        val label = root.requireViewById<ViewGroup>(R.id.workingLayout).getChildAt(0) as TextView
        assertNotEquals(0f, label.textSize)
        // a new text, then Done: saved, exported with its outline, and a project made from both
        writeText(editor, "Hi there")
        assertEquals(listOf("Hello", "Hi there"), texts(editor))
        val savedBefore = File(main.filesDir, "saved_items/text_editor").listFiles()?.size ?: 0
        done.performClick()
        val creation = waitFor { main.supportFragmentManager.findFragmentByTag(ProjectCreationFragment.TAG) }
        assertTrue(creation.isAdded)
        val dir = File(main.filesDir, TextEditorFragment.SAVE_DIR)
        assertTrue(File(dir, TextEditorFragment.SAVE_FILE).exists())
        assertTrue(File(dir, TextEditorFragment.SAVE_FILE_OUTLINE).exists())
        assertEquals(savedBefore + 1, File(main.filesDir, "saved_items/text_editor").listFiles()!!.size)
        val uploads = waitFor { server.uploads().takeIf { it.size >= 2 } }
        assertEquals("/me/gallery/image", uploads[0].path)
        assertTrue(uploads.flatMap { u -> u.files.map { it.name } }.containsAll(listOf("image", "outline")))
    }

    @Test
    fun savedTextLayoutsAreSavedLoadedAndDeleted() {
        val (main, editor) = openTextEditor()
        val root = editor.requireView()
        writeText(editor, "Hello")
        // save: one more folder, with its configuration
        val saved = File(main.filesDir, "saved_items/text_editor")
        val before = saved.listFiles()?.toSet() ?: emptySet()
        root.requireViewById<View>(R.id.btn_save_item).performClick()
        val item = waitFor { saved.listFiles()?.singleOrNull { it !in before }?.takeIf { File(it, "configuration.json").exists() } }
        // another text, then the saved items: the unsaved change is offered for saving, discarded here
        writeText(editor, "World")
        assertEquals(listOf("Hello", "World"), texts(editor))
        root.requireViewById<View>(R.id.btn_saved_items).performClick()
        idle()
        answerDialog(main, 0) { f -> waitFor(f) }
        val list = waitFor { editor.childFragmentManager.findFragmentByTag(SavedItemsFragment.TAG)?.takeIf { it.isResumed } as SavedItemsFragment? }
        val grid = list.requireView().requireViewById<RecyclerView>(R.id.recycler_view)
        assertEquals(saved.listFiles()!!.size, list.adapter.itemCount)
        // tapping the saved item restores its layout and closes the list
        // the grid adds a gap (0) before the items: the newest is row 1
        val cell = waitFor { grid.findViewHolderForAdapterPosition(1)?.itemView }
        cell.requireViewById<View>(R.id.image).performClick()
        idle()
        assertEquals(listOf("Hello"), texts(editor))
        assertFalse(list.isAdded)
        // delete it from the list: the dialog asks, the folder goes, the list is empty
        root.requireViewById<View>(R.id.btn_saved_items).performClick()
        val again = waitFor { editor.childFragmentManager.findFragmentByTag(SavedItemsFragment.TAG)?.takeIf { it.isResumed } as SavedItemsFragment? }
        val grid2 = again.requireView().requireViewById<RecyclerView>(R.id.recycler_view)
        waitFor { grid2.findViewHolderForAdapterPosition(1)?.itemView }.requireViewById<View>(R.id.btn_delete).performClick()
        idle()
        answerDialog(main, 1) { f -> waitFor(f) }
        assertEquals(saved.listFiles()!!.size, again.adapter.itemCount)
        assertFalse(item.exists())
    }
}
