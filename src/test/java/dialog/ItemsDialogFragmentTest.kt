package dialog

import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.selnevik.historytimeline.R
import com.selnevik.historytimeline.idle
import com.selnevik.historytimeline.pickItem
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ItemsDialogFragmentTest {

    private val act = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()

    private fun shown() = act.supportFragmentManager.findFragmentByTag("DialogItems") as ItemsDialogFragment?

    @Test
    fun picksOneEntryAndCloses() {
        val picked = ArrayList<Int>()
        ItemsDialogFragment.show(act, "Level", arrayListOf("1", "2", "3"), { picked.add(it) }, true)
        idle()
        val view = shown()!!.requireView()
        assertEquals("Level", view.findViewById<TextView>(R.id.titleview).text.toString())
        assertEquals(3, view.findViewById<LinearLayout>(R.id.container).childCount)
        pickItem(act, 1)
        assertEquals(listOf(1), picked)
        assertNull(shown())
    }

    @Test
    fun anEmptyTitleHidesTheTitleBar() {
        ItemsDialogFragment.create(act, null, arrayListOf("a"), {}, false)
        idle()
        val f = shown()!!
        assertEquals(View.GONE, f.requireView().findViewById<View>(R.id.titlecontainer).visibility)
        assertEquals(false, f.isCancelable)
    }

    @Test
    fun aRecreatedDialogClosesInsteadOfShowingNoItems() {
        val controller = Robolectric.buildActivity(AppCompatActivity::class.java).setup()
        ItemsDialogFragment.show(controller.get(), "Level", arrayListOf("1", "2"), {}, true)
        idle()
        controller.recreate() // a rotation
        idle()
        assertNull(controller.get().supportFragmentManager.findFragmentByTag("DialogItems"))
    }
}
