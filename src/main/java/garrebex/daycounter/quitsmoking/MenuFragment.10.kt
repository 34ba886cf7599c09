package garrebex.daycounter.quitsmoking

import android.graphics.Color
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.fragment.app.Fragment
import kotlin.jvm.internal.Ref
import res.ResourceIds
import app.ui.MenuAdapter

class MenuFragment : Fragment() {

    /**
     * Starts at 0 for each new fragment instance.
     */
    private var ind = 0
    private lateinit var store: MenuAdapter

    companion object {
        /**
         * Kept in the companion object, so the value is shared by every instance of this fragment
         * and survives the fragment being recreated.
         */
        private var lastClickTime: Long = 0
    }

    /**
     * Replaces the full screen with the PIN keypad and wires each digit view to its handler, all
     * sharing one entry buffer. Does nothing when no PIN is stored.
     */
    fun showPinPrompt() {
        val pinVal = (activity as MainActivity).getPrefString("PIN")
        // The keypad is only shown when a PIN has been set
        if (pinVal.isNullOrEmpty())
            // Without a stored PIN there is nothing to compare against, so the lock screen stays
            // hidden and the normal layout is untouched.
            return
        (findCachedViewById(ResourceIds.fullltll) as RelativeLayout).visibility = View.INVISIBLE
        (findCachedViewById(ResourceIds.lockStateFull) as RelativeLayout).visibility = View.VISIBLE
        (findCachedViewById(ResourceIds.mBckimg) as ImageView).visibility = View.GONE
        (findCachedViewById(ResourceIds.pinText) as TextView).visibility = View.INVISIBLE
        (findCachedViewById(ResourceIds.lockStateFull) as RelativeLayout)
            .setBackgroundColor(Color.parseColor("#17000000"))
        // A mutable holder lets every keypad listener append to and read the same entered PIN; a
        // plain local val could not be reassigned from the lambdas.
        val pin = Ref.ObjectRef<String>()
        // Entry always starts empty each time the prompt is shown, so digits typed in an earlier
        // prompt are discarded.
        pin.element = ""
        (findCachedViewById(ResourceIds.fInt) as TextView).text = getString(R.string.intrpin)
        (findCachedViewById(ResourceIds.fints) as LinearLayout).visibility = View.VISIBLE
        (findCachedViewById(ResourceIds.foots) as LinearLayout).visibility = View.GONE
        (findCachedViewById(ResourceIds.pin_image) as ImageView).setOnClickListener {  selectOptionZero(this, pin, it) }
        (activity as MainActivity).addAnimToBtn(findCachedViewById(ResourceIds.pinText) as TextView)
        (activity as MainActivity).addAnimToBtn(findCachedViewById(ResourceIds.pin_image) as ImageView)
        (activity as MainActivity).addAnimToBtn(findCachedViewById(ResourceIds.one) as TextView)
        (activity as MainActivity).addAnimToBtn(findCachedViewById(ResourceIds.two) as TextView)
        (activity as MainActivity).addAnimToBtn(findCachedViewById(ResourceIds.three) as TextView)
        (activity as MainActivity).addAnimToBtn(findCachedViewById(ResourceIds.four) as TextView)
        (activity as MainActivity).addAnimToBtn(findCachedViewById(ResourceIds.five) as TextView)
        (activity as MainActivity).addAnimToBtn(findCachedViewById(ResourceIds.six) as TextView)
        (activity as MainActivity).addAnimToBtn(findCachedViewById(ResourceIds.seven) as TextView)
        (activity as MainActivity).addAnimToBtn(findCachedViewById(ResourceIds.eight) as TextView)
        (activity as MainActivity).addAnimToBtn(findCachedViewById(ResourceIds.nine) as TextView)
        (activity as MainActivity).addAnimToBtn(findCachedViewById(ResourceIds.zero) as TextView)
        (findCachedViewById(ResourceIds.one) as TextView).setOnClickListener {
            // Each digit handler receives this fragment, the shared buffer and the tapped view, so
            // changing the buffer type means changing all ten handlers.
            selectOptionOne(this, pin, it)
        }
        (findCachedViewById(ResourceIds.two) as TextView).setOnClickListener {
            selectOptionTwo(this, pin, it)
        }
        (findCachedViewById(ResourceIds.three) as TextView).setOnClickListener {
            selectOptionThree(this, pin, it)
        }
        (findCachedViewById(ResourceIds.four) as TextView).setOnClickListener {
            selectOptionFour(this, pin, it)
        }
        (findCachedViewById(ResourceIds.five) as TextView).setOnClickListener {
            selectOptionFive(this, pin, it)
        }
        (findCachedViewById(ResourceIds.six) as TextView).setOnClickListener {
            onKeypadSixClick(this, pin, it)
        }
        (findCachedViewById(ResourceIds.seven) as TextView).setOnClickListener {
            onKeypadSevenClick(this, pin, it)
        }
        (findCachedViewById(ResourceIds.eight) as TextView).setOnClickListener {
            onKeypadEightClick(this, pin, it)
        }
        (findCachedViewById(ResourceIds.nine) as TextView).setOnClickListener {
            onKeypadNineClick(this, pin, it)
        }
        (findCachedViewById(ResourceIds.zero) as TextView).setOnClickListener {
            onKeypadZeroClick(this, pin, it)
        }
    }

    /**
     * Collapses the dashboard sections with GONE so they take no layout space, and dims the
     * navigation icons to 0.2 alpha instead of hiding them, so they stay visible but read as
     * inactive.
     */
    fun hideDashboardViews() {
        (findCachedViewById(ResourceIds.fixsection) as RelativeLayout).visibility = View.GONE
        (findCachedViewById(ResourceIds.stats) as LinearLayout).visibility = View.GONE
        (findCachedViewById(ResourceIds.graphTitle) as LinearLayout).visibility = View.GONE
        (findCachedViewById(ResourceIds.rectangleArea_1) as LinearLayout).visibility =
            View.GONE
        (findCachedViewById(ResourceIds.rectangleArea) as ScrollView).visibility = View.GONE
        (findCachedViewById(ResourceIds.quotelist) as LinearLayout).visibility =
            View.GONE
        (findCachedViewById(ResourceIds.lockStateTopSection) as RelativeLayout).visibility =
            View.GONE
        (findCachedViewById(ResourceIds.heytitle) as ImageView).alpha = 0.2f
        (findCachedViewById(ResourceIds.middle_image) as ImageView).alpha = 0.2f
        (findCachedViewById(ResourceIds.nav_image) as ImageView).alpha = 0.2f
        (findCachedViewById(ResourceIds.tri_image) as ImageView).alpha = 0.2f
        (findCachedViewById(ResourceIds.cal_image) as ImageView).alpha = 0.2f
        (findCachedViewById(ResourceIds.gear_image) as ImageView).alpha = 0.2f
    }
}
