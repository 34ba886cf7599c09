package garrebex.daycounter.quitsmoking

import adapters.AchievementAdapter
import adapters.LogAdapter
import adapters.TipAdapter
import android.os.Handler
import android.view.View
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.ScrollView
import androidx.fragment.app.Fragment
import data.Achievement
import data.AchievementCategory
import data.CalendarDay
import kotlin.jvm.internal.Ref
import model.Relapse
import model.SmokingProfile
import resources.ResourceIds
import app.ui.CalendarAdapter
import app.ui.MenuAdapter

class MenuFragment : Fragment() {

    /**
     * These values live on the companion, so they are shared by every instance of this fragment
     * and survive its recreation.
     */
    companion object {
        var lastUpdateTime = 0L
        var achievementDay: CalendarDay? = null
        var cachedAchievements: ArrayList<Relapse>? = null
        /**
         * Must be assigned before either question button is clicked, or the call throws because
         * the lateinit property is uninitialized.
         */
        lateinit var newQuestion: () -> Unit
        var selectedCount = 0
    }

    private var startX = 0f
    private var startY = 0f
    private var menuAdapter: MenuAdapter? = null
    private var calendarAdapter: CalendarAdapter? = null
    /**
     * Must be assigned before it is called, or the lateinit access throws.
     */
    lateinit var updateList: (ArrayList<Relapse>, CalendarDay) -> Unit
    private var logAdapter: LogAdapter? = null
    private var buttons: ArrayList<ImageButton>? = null
    private var buttonsIndex = 0
    private var lastClickTime = 0L
    private var tipAdapter: TipAdapter? = null
    private var achievementAdapter: AchievementAdapter? = null

    // Views already looked up by id
    @JvmField
    var viewCache: MutableMap<Int, View> = LinkedHashMap()

    /**
     * Defaults used until the user's own smoking details replace them: 4 years, 1 pack of 20 a
     * day, 5 minutes per cigarette, price 5.0 per pack.
     */
    private var smokingYears = 4
    private var cigarettesPerPack = 20
    private var packsPerDay = 1
    private var minutesPerCigarette = 5
    private var packPrice = 5.0f
    private var currency = ""
    private val timeAchievements = ArrayList<Achievement>()
    private val healthAchievements = ArrayList<Achievement>()
    private val moneyAchievements = ArrayList<Achievement>()
    private val cigaretteAchievements = ArrayList<Achievement>()
    private val lifeAchievements = ArrayList<Achievement>()
    private val extraAchievements = ArrayList<Achievement>()
    private val categories = ArrayList<AchievementCategory>()
    /**
     * Starts with every field null until a real profile is assigned.
     */
    private var profile = SmokingProfile(null, null, null, null, null)
    private val handler = Handler()

    // Click handlers of the PIN digit buttons; the first one starts a new entry
    private fun onDigit0Click(pass: Ref.ObjectRef<String>, view: View) {
        // Only digit 0 passes true, so pressing 0 starts a new PIN entry instead of appending to
        // the current one; digits 1 to 5 pass false and append.
        appendPinDigit(pass, 0, true)
    }

    private fun onOpenClick(view: View) {
        openSelection()
    }

    private fun onDigit1Click(pass: Ref.ObjectRef<String>, view: View) {
        appendPinDigit(pass, 1, false)
    }

    /**
     * Opens the seconds overlay with its scroll reset to the top, so each opening starts from the
     * first entry regardless of where it was left.
     */
    private fun showSecondsOverlay(overlayAnim: Animation, scrollAnim: Animation, secondsDiff: Ref.LongRef, view: View) {
        (activity as MainActivity).prepareOverlay()
        (findCachedView(ResourceIds.secondsScrollView) as ScrollView).scrollY = 0
        (findCachedView(ResourceIds.closeSecondsOverlay) as ImageView).setOnClickListener { hideSecondsOverlay(it) }

        val closeAnim = AnimationUtils.loadAnimation(requireContext(), R.anim.fadein)
        (findCachedView(ResourceIds.closeSecondsOverlay) as ImageView).visibility = View.INVISIBLE
        // The close button fades in 300 ms after the overlay starts, so it appears once the
        // overlay animation is under way; it is set INVISIBLE first and VISIBLE after starting the
        // animation so the fade-in is what reveals it.
        closeAnim.startOffset = 300
        (findCachedView(ResourceIds.closeSecondsOverlay) as ImageView).startAnimation(closeAnim)
        (findCachedView(ResourceIds.closeSecondsOverlay) as ImageView).visibility = View.VISIBLE

        (findCachedView(ResourceIds.secondsOverlay) as RelativeLayout).startAnimation(overlayAnim)
        (findCachedView(ResourceIds.secondsOverlay) as RelativeLayout).visibility = View.VISIBLE
        (findCachedView(ResourceIds.secondsScrollView) as ScrollView).startAnimation(scrollAnim)
        // Runs after the overlay is made visible, so the seconds content is filled while the entry
        // animation plays.
        refreshSecondsOverlay(secondsDiff)
    }

    private fun onPreviousQuestionClick(view: View) {
        // The counter never goes below zero: at zero the click does nothing and no new question is
        // requested.
        if (selectedCount > 0) {
            selectedCount--
            newQuestion()
        }
    }

    private fun onDigit2Click(pass: Ref.ObjectRef<String>, view: View) {
        appendPinDigit(pass, 2, false)
    }

    private fun hideSecondsOverlay(view: View) {
        (findCachedView(ResourceIds.secondsOverlay) as RelativeLayout).visibility = View.GONE
    }

    private fun onNextQuestionClick(view: View) {
        // There is no upper bound here; the count only grows, and newQuestion decides what a count
        // past the last question shows.
        selectedCount++
        newQuestion()
    }

    private fun onDigit3Click(pass: Ref.ObjectRef<String>, view: View) {
        appendPinDigit(pass, 3, false)
    }

    /**
     * Same sequence as the seconds overlay, but without refreshing any content.
     */
    private fun showDetailsOverlay(overlayAnim: Animation, scrollAnim: Animation, view: View) {
        (activity as MainActivity).prepareOverlay()
        (findCachedView(ResourceIds.detailsScrollView) as ScrollView).scrollY = 0
        (findCachedView(ResourceIds.closeDetailsOverlay) as ImageView).setOnClickListener { hideDetailsOverlay(it) }

        val closeAnim = AnimationUtils.loadAnimation(requireContext(), R.anim.fadein)
        (findCachedView(ResourceIds.closeDetailsOverlay) as ImageView).visibility = View.INVISIBLE
        closeAnim.startOffset = 300
        (findCachedView(ResourceIds.closeDetailsOverlay) as ImageView).startAnimation(closeAnim)
        (findCachedView(ResourceIds.closeDetailsOverlay) as ImageView).visibility = View.VISIBLE

        (findCachedView(ResourceIds.detailsOverlay) as RelativeLayout).startAnimation(overlayAnim)
        (findCachedView(ResourceIds.detailsOverlay) as RelativeLayout).visibility = View.VISIBLE
        (findCachedView(ResourceIds.detailsScrollView) as ScrollView).startAnimation(scrollAnim)
    }

    /**
     * Shows the PIN layout and wires the overlay controls; the listeners are set again on every
     * call, replacing the previous ones.
     */
    private fun setupAnimatedButtons() {
        (findCachedView(ResourceIds.pinLayout) as RelativeLayout).startAnimation(AnimationUtils.loadAnimation(requireContext(), R.anim.fadein))
        (findCachedView(ResourceIds.pinLayout) as RelativeLayout).visibility = View.VISIBLE
        (findCachedView(ResourceIds.scrollView) as ScrollView).startAnimation(AnimationUtils.loadAnimation(requireContext(), R.anim.zoom_in))

        // The view is looked up once here, while the overlay methods look each view up again for
        // every step.
        val closeOverlayButton = findCachedView(ResourceIds.close_overlay) as ImageView
        closeOverlayButton.setOnClickListener { hideFirstOverlayOnClick(it) }

        val closeAnim = AnimationUtils.loadAnimation(requireContext(), R.anim.fadein)
        closeOverlayButton.visibility = View.INVISIBLE
        closeAnim.startOffset = 300
        closeOverlayButton.startAnimation(closeAnim)
        closeOverlayButton.visibility = View.VISIBLE

        (activity as MainActivity).addAnimToBtn(findCachedView(ResourceIds.yes_overlay_confirm_dialog) as RelativeLayout)
        (findCachedView(ResourceIds.yes_overlay_confirm_dialog) as RelativeLayout).setOnClickListener{ hideSecondOverlayOnClick(it) }

        (activity as MainActivity).addAnimToBtn(findCachedView(ResourceIds.no_overlay_confirm_dialog) as RelativeLayout)
        (findCachedView(ResourceIds.no_overlay_confirm_dialog) as RelativeLayout).setOnClickListener{ onCloseOverlayAndSave(it) }
    }

    private fun onDigit4Click(pass: Ref.ObjectRef<String>, view: View) {
        appendPinDigit(pass, 4, false)
    }

    private fun hideDetailsOverlay(view: View) {
        (findCachedView(ResourceIds.detailsOverlay) as RelativeLayout).visibility = View.GONE
    }

    private fun hideFirstOverlayOnClick(view: View) {
        (findCachedView(ResourceIds.pinLayout) as RelativeLayout).visibility = View.GONE
    }

    private fun onDigit5Click(pass: Ref.ObjectRef<String>, view: View) {
        appendPinDigit(pass, 5, false)
    }
}
