package garrebex.daycounter.quitsmoking

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.VibrationEffect
import android.os.Vibrator
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.Button
import android.widget.DatePicker
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.TimePicker
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.ui.CalendarAdapter
import app.ui.EntryAdapter
import app.ui.MenuAdapter
import com.jetradarmobile.snowfall.SnowfallView
import java.text.DateFormat
import java.text.DecimalFormat
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Calendar
import java.util.Currency
import java.util.Date
import java.util.Locale
import java.util.UUID
import java.util.concurrent.TimeUnit
import kotlin.jvm.internal.Ref
import me.bastanfar.semicirclearcprogressbar.SemiCircleArcProgressBar
import model.Achievement
import model.AchievementCategory
import model.AppInfo
import model.CalendarDay
import model.ProgressEntry
import model.Relapse
import model.SmokingProfile
import model.Tip
import nl.dionsegijn.konfetti.KonfettiView
import nl.dionsegijn.konfetti.models.Shape
import nl.dionsegijn.konfetti.models.Size
import org.json.JSONArray
import ui.adapter.AchievementAdapter
import ui.adapter.LogAdapter
import ui.adapter.TipAdapter
import w5.PinKeyClickListener
import w5.ResourceIds

/**
 * Silences deprecation warnings for the whole class, which covers calls used below such as the
 * no-argument Handler constructor, Vibrator.vibrate(Long) and String.toLowerCase().
 */
@Suppress("DEPRECATION")
class MenuFragment : Fragment() {

    /**
     * Holds state that outlives one view of the fragment: the questionnaire step and its redraw
     * function, the selected calendar day with its records, and the quit start time. The companion
     * handlers take the fragment as a parameter and reach its views through requireView, so they
     * may only run while the fragment has a created view.
     */
    companion object companion {
        var lastUpdateTime = 0L
        var achievementDay: CalendarDay? = null
        var cachedAchievements: ArrayList<Relapse>? = null
        /**
         * Assigned by startQuitFlow to the function that draws the screen for the current counter
         * value. onPreviousQuestionClick and onNextQuestionClick call it, so it must be assigned
         * before either runs; reading a lateinit property that was never assigned throws.
         */
        lateinit var newQuestion: () -> Unit
        var selectedCount = 0
        /**
         * The calendar day whose records are listed. refreshDashboard sets it to today when it is
         * null, and the onResult callback built in showMonth replaces it with every day it shows.
         * showSelectedDayRecords and showSelectedDate read it with !!, so it must be set before
         * they run.
         */
        var cachedDay: CalendarDay? = null

        var dayCount: Int = 0

        var profileEntries: ArrayList<Relapse>? = null
    
        var selectedDay: CalendarDay? = null
        var savedTime: Long = 0L
        var savedCount: Int = 0
        var savedRecords: ArrayList<Relapse>? = null
        private var lastClickTime: Long = 0

        /**
         * Feeds digit 1 to handlePinDigit as an append (clear is false), using the same entry,
         * change-flag, step and first-entry boxes that the other overlay keys share.
         */
        fun onPinChangeClick(
            fragment: MenuFragment,
            pass: Ref.ObjectRef<String>,
            isChangingPass: Ref.BooleanRef,
            step: Ref.IntRef,
            passAux: Ref.ObjectRef<String>,
            view: View
        ) {
            fragment.handlePinDigit(pass, isChangingPass, step, passAux, 1, false)
        }

        /**
         * With clear set to true, handlePinDigit drops the last digit instead of adding one, so
         * the overlay's action button acts as backspace and the digit 0 passed here has no effect.
         */
        private fun onPinSetClick(
            fragment: MenuFragment,
            pass: Ref.ObjectRef<String>,
            isChangingPass: Ref.BooleanRef,
            step: Ref.IntRef,
            passAux: Ref.ObjectRef<String>,
            view: View
        ) {
            fragment.handlePinDigit(pass, isChangingPass, step, passAux, 0, true)
        }

        /**
         * Lowers the relapse cigarette count but never below 1, then shows the new value: 3
         * becomes 2, and 1 stays 1.
         */
        private fun onDecrementCigars(smokedCigars: Ref.IntRef, fragment: MenuFragment, view: View) {
            if (smokedCigars.element > 1) smokedCigars.element--
            fragment.requireView().findViewById<TextView>(ResourceIds.cigarsCountText)
                .text = smokedCigars.element.toString()
        }

        /**
         * Raises the count up to a ceiling of 99: 5 becomes 6, and 99 stays 99.
         */
        private fun onIncrementCigars(smokedCigars: Ref.IntRef, fragment: MenuFragment, view: View) {
            if (smokedCigars.element < 99) smokedCigars.element++
            fragment.requireView().findViewById<TextView>(ResourceIds.cigarsCountText)
                .text = smokedCigars.element.toString()
        }

        /**
         * Opens the PIN settings overlay from the lock button. It hides the lock hint, fades in
         * the overlay and its panel, empties the four dots, and creates fresh Ref boxes for the
         * entry, the first entry, the change flag and the confirm step, so each opening starts a
         * new entry. Every key listener is set again with these new boxes, replacing the listeners
         * from any earlier opening.
         */
        private fun onShowPinOverlay(fragment: MenuFragment, view: View) {
            fragment.requireView().findViewById<RelativeLayout>(ResourceIds.lockHintLayout).clearAnimation()
            fragment.requireView().findViewById<RelativeLayout>(ResourceIds.lockHintLayout).visibility = View.GONE
            // Dims the content behind the overlay with translucent black.
            fragment.requireView().findViewById<RelativeLayout>(ResourceIds.pinOverlay).setBackgroundColor(Color.parseColor("#A3000000"))
            fragment.requireView().findViewById<RelativeLayout>(ResourceIds.pinOverlay).startAnimation(
                AnimationUtils.loadAnimation(fragment.requireContext(), R.anim.fadein)
            )
            fragment.requireView().findViewById<RelativeLayout>(ResourceIds.pinOverlay).visibility = View.VISIBLE
            fragment.requireView().findViewById<ImageView>(ResourceIds.pinCloseButton).visibility = View.VISIBLE
            fragment.requireView().findViewById<RelativeLayout>(ResourceIds.pinPanel).startAnimation(
                AnimationUtils.loadAnimation(fragment.requireContext(), R.anim.fadein)
            )
            fragment.requireView().findViewById<RelativeLayout>(ResourceIds.pinPanel).visibility = View.VISIBLE
            fragment.requireView().findViewById<ImageView>(ResourceIds.pinCloseButton)
                .setOnClickListener { onHideOverlay(fragment, it) }
            // Starts false. onChangePinClick sets it to true, which makes a complete four-digit
            // entry go to the confirm path even though a PIN is already stored.
            val isChangingPass = Ref.BooleanRef()
            fragment.requireView().findViewById<ImageView>(ResourceIds.pinDot1)
                .setImageResource(R.drawable.circle)
            fragment.requireView().findViewById<ImageView>(ResourceIds.pinDot2)
                .setImageResource(R.drawable.circle)
            fragment.requireView().findViewById<ImageView>(ResourceIds.pinDot3)
                .setImageResource(R.drawable.circle)
            fragment.requireView().findViewById<ImageView>(ResourceIds.pinDot4)
                .setImageResource(R.drawable.circle)
            fragment.requireView().findViewById<TextView>(ResourceIds.pinOptionText)
                .setAlpha(0.5f)
            val pass = Ref.ObjectRef<String>()
            pass.element = ""
            val passAux = Ref.ObjectRef<String>()
            passAux.element = ""
            // Confirm step read by onConfirmPinClick: 0 until a first four-digit entry is
            // confirmed, then 1 while waiting for the repeated entry.
            val step = Ref.IntRef()

            fragment.requireView().findViewById<LinearLayout>(ResourceIds.pinKeypadLayout).visibility = View.VISIBLE
            fragment.requireView().findViewById<LinearLayout>(ResourceIds.pinExtraLayout).visibility = View.GONE

// Cambiar texto dinámicamente según si hay PIN guardado
            val savedPin = (fragment.activity as MainActivity).getPrefString("PIN")
            // A null or empty stored PIN means none is set: the title asks the user to choose one
            // and the option text is shown. Otherwise the title asks for the current PIN and the
            // option text is made INVISIBLE, which hides it but keeps its space in the layout.
            if (savedPin.isNullOrEmpty()) {
                fragment.requireView().findViewById<TextView>(ResourceIds.pinTitleText).text =
                    fragment.getString(R.string.escogepin)
                fragment.requireView().findViewById<TextView>(ResourceIds.pinOptionText).visibility =
                    View.VISIBLE
            } else {
                fragment.requireView().findViewById<TextView>(ResourceIds.pinTitleText).text =
                    fragment.getString(R.string.intrpin)
                fragment.requireView().findViewById<TextView>(ResourceIds.pinOptionText).visibility =
                    View.INVISIBLE
            }

            // The action button works as the overlay's backspace, see onPinSetClick.
            fragment.requireView().findViewById<ImageView>(ResourceIds.pinActionButton)
                .setOnClickListener { onPinSetClick(fragment, pass, isChangingPass, step, passAux, it) }
            (fragment.activity as MainActivity).addAnimToBtn(fragment.requireView().findViewById<TextView>(ResourceIds.pinOptionText))
            (fragment.activity as MainActivity).addAnimToBtn(fragment.requireView().findViewById<ImageView>(ResourceIds.pinActionButton))
            (fragment.activity as MainActivity).addAnimToBtn(fragment.requireView().findViewById<TextView>(ResourceIds.pinKey1))
            (fragment.activity as MainActivity).addAnimToBtn(fragment.requireView().findViewById<TextView>(ResourceIds.pinKey2))
            (fragment.activity as MainActivity).addAnimToBtn(fragment.requireView().findViewById<TextView>(ResourceIds.pinKey3))
            (fragment.activity as MainActivity).addAnimToBtn(fragment.requireView().findViewById<TextView>(ResourceIds.pinKey4))
            (fragment.activity as MainActivity).addAnimToBtn(fragment.requireView().findViewById<TextView>(ResourceIds.pinKey5))
            (fragment.activity as MainActivity).addAnimToBtn(fragment.requireView().findViewById<TextView>(ResourceIds.pinKey6))
            (fragment.activity as MainActivity).addAnimToBtn(fragment.requireView().findViewById<TextView>(ResourceIds.pinKey7))
            (fragment.activity as MainActivity).addAnimToBtn(fragment.requireView().findViewById<TextView>(ResourceIds.pinKey8))
            (fragment.activity as MainActivity).addAnimToBtn(fragment.requireView().findViewById<TextView>(ResourceIds.pinKey9))
            (fragment.activity as MainActivity).addAnimToBtn(fragment.requireView().findViewById<TextView>(ResourceIds.pinKey0))

            // Key 1 goes through PinKeyClickListener with the same four boxes; keys 2 to 0 use
            // lambdas that call the matching onPinDigitN, each forwarding its digit to
            // handlePinDigit.
            fragment.requireView().findViewById<TextView>(ResourceIds.pinKey1)
                .setOnClickListener(PinKeyClickListener(fragment, pass, isChangingPass, step, passAux))
            fragment.requireView().findViewById<TextView>(ResourceIds.pinKey2)
                .setOnClickListener { fragment.onPinDigit2(pass, isChangingPass, step, passAux, it) }
            fragment.requireView().findViewById<TextView>(ResourceIds.pinKey3)
                .setOnClickListener { fragment.onPinDigit3(pass, isChangingPass, step, passAux, it) }
            fragment.requireView().findViewById<TextView>(ResourceIds.pinKey4)
                .setOnClickListener { fragment.onPinDigit4(pass, isChangingPass, step, passAux, it) }
            fragment.requireView().findViewById<TextView>(ResourceIds.pinKey5)
                .setOnClickListener { fragment.onPinDigit5(pass, isChangingPass, step, passAux, it) }
            fragment.requireView().findViewById<TextView>(ResourceIds.pinKey6)
                .setOnClickListener { fragment.onPinDigit6(pass, isChangingPass, step, passAux, it) }
            fragment.requireView().findViewById<TextView>(ResourceIds.pinKey7)
                .setOnClickListener { fragment.onPinDigit7(pass, isChangingPass, step, passAux, it) }
            fragment.requireView().findViewById<TextView>(ResourceIds.pinKey8)
                .setOnClickListener { fragment.onPinDigit8(pass, isChangingPass, step, passAux, it) }
            fragment.requireView().findViewById<TextView>(ResourceIds.pinKey9)
                .setOnClickListener { fragment.onPinDigit9(pass, isChangingPass, step, passAux, it) }
            fragment.requireView().findViewById<TextView>(ResourceIds.pinKey0)
                .setOnClickListener { fragment.onPinDigit0(pass, isChangingPass, step, passAux, it) }
        }

        /**
         * Checks the picked relapse time and either stores the relapse or shows an error. A future
         * time shows recerr1, and a time before the quit start shows relaperr2. Otherwise the
         * relapse is appended to dayState.relapses, saved, the dashboard is rebuilt and the
         * selected day's list reloaded. For example, with a start at 10:00 today and the current
         * time 12:00, a pick of 09:00 fails, 11:00 is stored and 13:00 is rejected as future.
         */
        private fun onConfirmRecord(
            tiempoSeleccionado: Ref.LongRef,
            fragment: MenuFragment,
            smokedCigars: Ref.IntRef,
            view: View
        ) {
            // A box still at 0 stands for no picked time and is replaced by the current time.
            if (tiempoSeleccionado.element == 0L) {
                tiempoSeleccionado.element = System.currentTimeMillis()
            }
            // A relapse may be neither in the future nor before the quit date
            val errorText: TextView
            val errorMessage: Int
            // The future check comes first, so a future time is reported as future even though it
            // would also pass the start check.
            if (tiempoSeleccionado.element > System.currentTimeMillis()) {
                fragment.requireView().findViewById<TextView>(ResourceIds.recordErrorText).visibility = View.VISIBLE
                fragment.requireView().findViewById<TextView>(ResourceIds.recordErrorText).startAnimation(
                    AnimationUtils.loadAnimation(fragment.requireContext(), R.anim.popin)
                )
                errorText = fragment.requireView().findViewById(ResourceIds.recordErrorText)
                errorMessage = R.string.recerr1
            } else {
                // startTime is read with !!, so a profile must have been loaded by
                // refreshDashboard; a time exactly equal to the start is accepted.
                if (tiempoSeleccionado.element >= fragment.dayState.startTime!!) {
                    (fragment.activity as MainActivity).onRecordConfirmed(fragment.requireContext())
                    fragment.requireView().findViewById<RelativeLayout>(ResourceIds.recordPanel).startAnimation(
                        AnimationUtils.loadAnimation(fragment.requireContext(), R.anim.fadeout)
                    )
                    fragment.requireView().findViewById<RelativeLayout>(ResourceIds.recordPanel).visibility = View.GONE
                    val profile = fragment.dayState
                    val relapses = profile.relapses!!
                    // The id is "re" plus a random UUID, so two relapses with the same time and
                    // count stay distinct; the count is widened to Long for Relapse.
                    relapses.add(
                        Relapse(
                            "re" + UUID.randomUUID(),
                            fragment.requireView().findViewById<EditText>(ResourceIds.recordNoteInput).text.toString(),
                            tiempoSeleccionado.element,
                            smokedCigars.element.toLong()
                        )
                    )
                    // Saving must come before the rebuild: refreshDashboard reads the relapses
                    // back from the "saves" preference, so without this save the new relapse would
                    // be replaced by the stored list.
                    fragment.saveProfile(profile)
                    // The rebuild also restarts the elapsed counter, which counts from the latest
                    // relapse.
                    fragment.refreshDashboard()
                    fragment.requireView().findViewById<EditText>(ResourceIds.recordNoteInput).setText("")
                    // Reloads the list for cachedDay, so the new relapse appears if it falls on
                    // that day.
                    fragment.showSelectedDayRecords()
                    // Returning here keeps the shared error-text step below for the two failure
                    // branches.
                    return
                }
                fragment.requireView().findViewById<TextView>(ResourceIds.recordErrorText).visibility = View.VISIBLE
                fragment.requireView().findViewById<TextView>(ResourceIds.recordErrorText).startAnimation(
                    AnimationUtils.loadAnimation(fragment.requireContext(), R.anim.popin)
                )
                errorText = fragment.requireView().findViewById(ResourceIds.recordErrorText)
                errorMessage = R.string.relaperr2
            }
            // Both failure branches assign errorText and errorMessage, which is what lets these
            // vals be declared without initial values.
            errorText.text = fragment.getString(errorMessage)
        }

        /**
         * Fades the PIN overlay out and removes it; the entry boxes from onShowPinOverlay stay as
         * they are and are replaced on the next opening.
         */
        private fun onHideOverlay(fragment: MenuFragment, view: View) {
            fragment.requireView().findViewById<RelativeLayout>(ResourceIds.pinOverlay).startAnimation(
                AnimationUtils.loadAnimation(fragment.requireContext(), R.anim.fadeout)
            )
            fragment.requireView().findViewById<RelativeLayout>(ResourceIds.pinOverlay).visibility = View.GONE
        }

        /**
         * Opens the picker for the relapse time. The date picker is reset to today and the time
         * picker is hidden. A fresh step box starts at 0, so the first press of next switches to
         * the time picker and the second writes the chosen date and time into tiempoSeleccionado
         * through onDateStepNext.
         */
        private fun onShowDatePicker(fragment: MenuFragment, tiempoSeleccionado: Ref.LongRef, view: View) {
            val calPicker = Calendar.getInstance()
            fragment.requireView().findViewById<DatePicker>(ResourceIds.datePicker).updateDate(
                calPicker.get(Calendar.YEAR),
                calPicker.get(Calendar.MONTH),
                calPicker.get(Calendar.DAY_OF_MONTH)
            )
            fragment.requireView().findViewById<DatePicker>(ResourceIds.datePicker).visibility = View.VISIBLE
            fragment.requireView().findViewById<TimePicker>(ResourceIds.timePicker).visibility = View.GONE
            fragment.requireView().findViewById<RelativeLayout>(ResourceIds.datePickerPanel).startAnimation(
                AnimationUtils.loadAnimation(fragment.requireContext(), R.anim.fadein)
            )
            fragment.requireView().findViewById<LinearLayout>(ResourceIds.datePickerContent).startAnimation(
                AnimationUtils.loadAnimation(fragment.requireContext(), R.anim.zoom_in)
            )
            fragment.requireView().findViewById<RelativeLayout>(ResourceIds.datePickerPanel).visibility = View.VISIBLE
            (fragment.activity as MainActivity).addAnimToBtn(fragment.requireView().findViewById<ImageView>(ResourceIds.datePickerCloseButton))
            (fragment.activity as MainActivity).addAnimToBtn(fragment.requireView().findViewById<ImageView>(ResourceIds.datePickerNextButton))

            val step = Ref.IntRef()
            fragment.requireView().findViewById<ImageView>(ResourceIds.datePickerCloseButton)
                .setOnClickListener { onHideDatePicker(fragment, it) }
            fragment.requireView().findViewById<TextView>(ResourceIds.datePickerTitle)
                .text = fragment.getString(R.string.fecha)
            fragment.requireView().findViewById<ImageView>(ResourceIds.datePickerNextButton)
                .setOnClickListener { fragment.onDateStepNext(step, tiempoSeleccionado, it) }
        }

        /**
         * Closing does not change tiempoSeleccionado, so the relapse keeps whatever time was set
         * before.
         */
        private fun onHideDatePicker(fragment: MenuFragment, view: View) {
            fragment.requireView().findViewById<RelativeLayout>(ResourceIds.datePickerPanel).startAnimation(
                AnimationUtils.loadAnimation(fragment.requireContext(), R.anim.fadeout)
            )
            fragment.requireView().findViewById<LinearLayout>(ResourceIds.datePickerContent).startAnimation(
                AnimationUtils.loadAnimation(fragment.requireContext(), R.anim.fadeout)
            )
            fragment.requireView().findViewById<RelativeLayout>(ResourceIds.datePickerPanel).visibility = View.GONE
        }

        /**
         * Selects five stars; showRating indexes starButtons, which setupRatingStars fills.
         */
        private fun onFiveSelected(fragment: MenuFragment, view: View) {
            fragment.showRating(5)
        }

        var quitTime: Long = 0
        var selectedEntries: ArrayList<Relapse>? = null
        var selectedPosition = 0
        var selectedDate = null as CalendarDay?
        var lastUpdateMillis: Long = 0
            private set

        // Current step of the setup flow
        var counter: Int = 0

        /**
         * Quit start time in milliseconds. startQuitFlow sets it to now, onDateTimeSet to the
         * picked date and time, and setupCalendar to the loaded start; step 7 of the questionnaire
         * writes it into the saved profile. Its setter is private, so only code in this class
         * assigns it.
         */
        var startMillis: Long = 0L
            private set
    }

    private var startX = 0f
    private var startY = 0f
    private var menuAdapter: MenuAdapter? = null
    private var calendarAdapter: CalendarAdapter? = null
    lateinit var updateList: (ArrayList<Relapse>, CalendarDay) -> Unit
    private var logAdapter: LogAdapter? = null
    private var buttons: ArrayList<ImageButton>? = null
    private var buttonsIndex = 0

    private var tipAdapter: TipAdapter? = null
    private var achievementAdapter: AchievementAdapter? = null

    // Views already looked up by id
    @JvmField
    var viewCache: MutableMap<Int, View> = LinkedHashMap()

    /**
     * Looks the view up once in the current hierarchy and keeps it in viewCache. When there is no
     * view yet or the id is not found, it returns null and caches nothing, so a later call tries
     * the lookup again. Callers cast the result to a widget type, so a missing id fails at the
     * cast.
     */
    fun findCachedView(id: Int): View? {
        return viewCache[id] ?: view?.findViewById<View>(id)?.also { viewCache[id] = it }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Clearing the cache here keeps views from a destroyed hierarchy from being returned after
        // the view is created again.
        viewCache.clear()
    }

    // Shows the elapsed time it shares with the overlays, then advances it one second a tick.
    private class DataLoader(
        private val secondsDiff: Ref.LongRef,
        private val fragment: MenuFragment,
        private val entries: ArrayList<ProgressEntry>,
        private val days: Ref.IntRef
    ) : Runnable {
        /**
         * Each tick draws the current value and then adds one, so the first tick, posted with no
         * delay, shows the value computed in refreshDashboard. For example, 90061 seconds shows 1
         * day, 1 hour, 01 minutes and 01 seconds, and the box then holds 90062.
         */
        override fun run() {
            days.element = fragment.formatElapsed(secondsDiff.element)
            // The single-value overload redraws the goal arc; the list overload redraws the health
            // summary from the same seconds.
            fragment.updateProgress(secondsDiff.element)
            fragment.updateProgress(entries, secondsDiff.element)
            // This box is the one the seconds overlay reads, so opening the overlay uses the value
            // as it has ticked so far.
            secondsDiff.element++
            fragment.handler.postDelayed(this, 1000)
        }
    }

    // Money and cigarettes avoided are worked out as PushBroadcast does before the lists fill.
    private fun refreshSecondsOverlay(secondsDiff: Ref.LongRef) {
        // The daily count is spread over the elapsed seconds: 20 a day over 172800 seconds gives
        // 20*172800/86400 = 40 cigarettes. The product is Long and the division by 86400f makes it
        // Float.
        cigarettesAvoided = dayState.dailyCigars!! * secondsDiff.element / 86400f
        // Price per cigarette times cigarettes avoided: 5.0 per pack of 20 is 0.25 each, so 40
        // cigarettes give 10.0. Dividing the Float price by the Int pack size keeps the fraction.
        moneySaved = dayState.packPrice!! / dayState.cigarsPerPack!! * cigarettesAvoided
        // populateAchievements reads the two fields just set, so they must be computed before this
        // call.
        populateAchievements(this, secondsDiff)
    }

    // Shows or hides the panel of the other apps.
    private fun openSelection() {
        val panel = requireView().findViewById<RelativeLayout>(R.id.promoPanel)
        // Flips on the panel's current state, so two presses bring it back to hidden;
        // onViewCreated starts it hidden.
        panel.visibility = if (panel.visibility == View.VISIBLE) View.GONE else View.VISIBLE
    }

    private fun onResetClick(view: View) {
        // Only asks for confirmation; nothing is reset until onResetConfirmed runs.
        showResetConfirmation()
    }

    // Yes: the questionnaire starts again and its end replaces the saved data.
    private fun onResetConfirmed(view: View) {
        hideResetConfirmation(view)
        startQuitFlow()
    }

    private fun onResetCancelled(view: View) {
        hideResetConfirmation(view)
    }

    private var smokingYears = 4
    private var cigarettesPerPack = 20
    private var packsPerDay = 1
    private var minutesPerCigarette = 5
    /**
     * packPrice is reset to 5 by startQuitFlow and then follows step 4's price field; currency is
     * reset to an empty string there.
     */
    private var packPrice = 5.0f
    private var currency = ""
    private val timeAchievements = ArrayList<Achievement>()
    private val healthAchievements = ArrayList<Achievement>()
    private val moneyAchievements = ArrayList<Achievement>()
    private val cigaretteAchievements = ArrayList<Achievement>()
    private val lifeAchievements = ArrayList<Achievement>()
    private val extraAchievements = ArrayList<Achievement>()
    private val categories = ArrayList<AchievementCategory>()
    private var profile = SmokingProfile(null, null, null, null, null)

    // Click handlers of the lock screen's keys; the first one is the backspace key
    private fun onDigit0Click(pass: Ref.ObjectRef<String>, view: View) {
        // Only the backspace key passes true, so it removes the last digit instead of appending;
        // digits 1 to 5 pass false and append.
        enterPinDigit(pass, 0, true)
    }

    private fun onOpenClick(view: View) {
        openSelection()
    }

    private fun onDigit1Click(pass: Ref.ObjectRef<String>, view: View) {
        enterPinDigit(pass, 1, false)
    }

    /**
     * Opens the overlay that lists achievements by category. The scroll goes back to the top, the
     * close button is made invisible and faded in with a delay, and refreshSecondsOverlay fills
     * the values from the shared seconds box.
     */
    private fun showSecondsOverlay(overlayAnim: Animation, scrollAnim: Animation, secondsDiff: Ref.LongRef, view: View) {
        (activity as MainActivity).prepareOverlay()
        (findCachedView(ResourceIds.secondsScrollView) as ScrollView).scrollY = 0
        (findCachedView(ResourceIds.closeSecondsOverlay) as ImageView).setOnClickListener { hideSecondsOverlay(it) }

        val closeAnim = AnimationUtils.loadAnimation(requireContext(), R.anim.fadein)
        (findCachedView(ResourceIds.closeSecondsOverlay) as ImageView).visibility = View.INVISIBLE
        // startOffset delays the close button's fade-in by 300 ms, so it appears after the overlay
        // has started to show.
        closeAnim.startOffset = 300
        (findCachedView(ResourceIds.closeSecondsOverlay) as ImageView).startAnimation(closeAnim)
        (findCachedView(ResourceIds.closeSecondsOverlay) as ImageView).visibility = View.VISIBLE

        (findCachedView(ResourceIds.secondsOverlay) as RelativeLayout).startAnimation(overlayAnim)
        (findCachedView(ResourceIds.secondsOverlay) as RelativeLayout).visibility = View.VISIBLE
        (findCachedView(ResourceIds.secondsScrollView) as ScrollView).startAnimation(scrollAnim)
        // Runs last, once the overlay is visible, so the achievement lists and the celebration
        // panel are built from the seconds value at the moment of opening.
        refreshSecondsOverlay(secondsDiff)
    }

    private fun onPreviousQuestionClick(view: View) {
        // Steps back only while above step 0, then redraws that step through newQuestion.
        if (counter > 0) {
            counter--
            newQuestion()
        }
    }

    private fun onDigit2Click(pass: Ref.ObjectRef<String>, view: View) {
        enterPinDigit(pass, 2, false)
    }

    private fun hideSecondsOverlay(view: View) {
        (findCachedView(ResourceIds.secondsOverlay) as RelativeLayout).visibility = View.GONE
    }

    private fun onNextQuestionClick(view: View) {
        // Advances the questionnaire step and redraws it; step 7 is the one that saves the
        // answers.
        counter++
        newQuestion()
    }

    private fun onDigit3Click(pass: Ref.ObjectRef<String>, view: View) {
        enterPinDigit(pass, 3, false)
    }

    /**
     * Same opening sequence as showSecondsOverlay but without recomputing any values. The
     * animations are passed in, so the single fade and zoom pair loaded in refreshDashboard is
     * shared by both overlays.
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
     * Shows the confirmation overlay and wires the overlay controls; the listeners are set again on every
     * call, replacing the previous ones.
     */
    private fun showResetConfirmation() {
        (findCachedView(ResourceIds.confirmLayout) as RelativeLayout).startAnimation(AnimationUtils.loadAnimation(requireContext(), R.anim.fadein))
        (findCachedView(ResourceIds.confirmLayout) as RelativeLayout).visibility = View.VISIBLE
        (findCachedView(ResourceIds.scrollView) as ScrollView).startAnimation(AnimationUtils.loadAnimation(requireContext(), R.anim.zoom_in))

        val closeOverlayButton = findCachedView(ResourceIds.close_overlay) as ImageView
        closeOverlayButton.setOnClickListener { hideResetConfirmation(it) }

        val closeAnim = AnimationUtils.loadAnimation(requireContext(), R.anim.fadein)
        closeOverlayButton.visibility = View.INVISIBLE
        closeAnim.startOffset = 300
        closeOverlayButton.startAnimation(closeAnim)
        closeOverlayButton.visibility = View.VISIBLE

        (activity as MainActivity).addAnimToBtn(findCachedView(ResourceIds.yes_overlay_confirm_dialog) as RelativeLayout)
        (findCachedView(ResourceIds.yes_overlay_confirm_dialog) as RelativeLayout).setOnClickListener{ onResetConfirmed(it) }

        (activity as MainActivity).addAnimToBtn(findCachedView(ResourceIds.no_overlay_confirm_dialog) as RelativeLayout)
        (findCachedView(ResourceIds.no_overlay_confirm_dialog) as RelativeLayout).setOnClickListener{ onResetCancelled(it) }
    }

    private fun onDigit4Click(pass: Ref.ObjectRef<String>, view: View) {
        enterPinDigit(pass, 4, false)
    }

    private fun hideDetailsOverlay(view: View) {
        (findCachedView(ResourceIds.detailsOverlay) as RelativeLayout).visibility = View.GONE
    }

    private fun hideResetConfirmation(view: View) {
        (findCachedView(ResourceIds.confirmLayout) as RelativeLayout).visibility = View.GONE
    }

    private fun onDigit5Click(pass: Ref.ObjectRef<String>, view: View) {
        enterPinDigit(pass, 5, false)
    }

    private var cigarettesAvoided = 0f
    private var moneySaved = 0f
    private var store: MenuAdapter? = null

    private var menuButtonViews: ArrayList<ImageButton>? = null
    private var adapterNew: LogAdapter? = null

    private var logSpanCount = 4
    private val entries = ArrayList<Achievement>()
    private val doneItems = ArrayList<Achievement>()
    private val quitLog = ArrayList<Achievement>()
    private val archivedItems = ArrayList<Achievement>()
    private val archivedItems2 = ArrayList<Achievement>()
    private val achievements = ArrayList<Achievement>()
    private val achievementCategories = ArrayList<AchievementCategory>()
    private var smokingProfile = SmokingProfile(null, null, null, null, null)

    /**
     * Rebuilds the five achievement categories from moneySaved, cigarettesAvoided and the elapsed
     * seconds, counts the completed items, queues the ones not yet celebrated for
     * showNextAchievement, and binds the categories to logRecEntries. Each progress value is a
     * percentage of its threshold truncated to Long, and an item counts as completed at 100 or
     * more, so 99.9 is still open. All lists are cleared first, so a second call replaces their
     * contents instead of adding to them.
     */
    private fun populateAchievements(fragment: MenuFragment, elapsed: Ref.LongRef) {
        fragment.entries.clear()
        fragment.doneItems.clear()
        fragment.quitLog.clear()
        fragment.archivedItems.clear()
        fragment.archivedItems2.clear()
        fragment.achievementCategories.clear()

        //costo
        val i1 = fragment.getString(R.string.logrostr1)
            .replace("€", fragment.dayState.currency!!)
        val i2 = fragment.getString(R.string.logrostr2)
            .replace("€", fragment.dayState.currency!!)
        val i3 = fragment.getString(R.string.logrostr3)
            .replace("€", fragment.dayState.currency!!)
        val i4 = fragment.getString(R.string.logrostr4)
            .replace("€", fragment.dayState.currency!!)
        val i5 = fragment.getString(R.string.logrostr5)
            .replace("€", fragment.dayState.currency!!)
        val i6 = fragment.getString(R.string.logrostr6)
            .replace("€", fragment.dayState.currency!!)

        // Money thresholds are 10, 20, 100, 400, 1000 and 1500 in the profile's currency. With 25
        // saved, the first item gets 250, the second 125 and the third 25. Each id also forms the
        // suffix of the item's "logro" preference key.
        fragment.entries.add(
            Achievement(
                "39",
                "",
                i1,
                (R.drawable.coin),
                (fragment.moneySaved * 100f / 10).toLong()
            )
        )
        fragment.entries.add(
            Achievement(
                "38",
                "",
                i2,
                (R.drawable.coin),
                (fragment.moneySaved * 100f / 20).toLong()
            )
        )
        fragment.entries.add(
            Achievement(
                "37",
                "",
                i3,
                (R.drawable.threecoins),
                (fragment.moneySaved * 100f / 100).toLong()
            )
        )
        fragment.entries.add(
            Achievement(
                "37dfd",
                "",
                i4,
                (R.drawable.fourcoins),
                (fragment.moneySaved * 100f / 400).toLong()
            )
        )
        fragment.entries.add(
            Achievement(
                "36",
                "",
                i5,
                (R.drawable.coins),
                (fragment.moneySaved * 100f / 1000).toLong()
            )
        )
        fragment.entries.add(
            Achievement(
                "36rnd",
                "",
                i6,
                (R.drawable.coins),
                (fragment.moneySaved * 100f / 1500).toLong()
            )
        )

        // cigarettes not smoked
        fragment.doneItems.add(
            Achievement(
                "35",
                "",
                fragment.getString(R.string.logrostr7),
                (R.drawable.cigar),
                (fragment.cigarettesAvoided * 100f / 10).toLong()
            )
        )
        // Cigarette thresholds are 10, 20, 35, 100, 250, 500, 1000 and 5000. With 40 avoided, the
        // first four items get 400, 200, 114 and 40.
        fragment.doneItems.add(
            Achievement(
                "34",
                "",
                fragment.getString(R.string.logrostr8),
                (R.drawable.somecigars),
                (fragment.cigarettesAvoided * 100f / 20).toLong()
            )
        )
        fragment.doneItems.add(
            Achievement(
                "33",
                "",
                fragment.getString(R.string.logrostr9),
                (R.drawable.somecigars),
                (fragment.cigarettesAvoided * 100f / 35).toLong()
            )
        )
        fragment.doneItems.add(
            Achievement(
                "32",
                "",
                fragment.getString(R.string.logrostr10),
                (R.drawable.cigars1),
                (fragment.cigarettesAvoided * 100f / 100).toLong()
            )
        )
        fragment.doneItems.add(
            Achievement(
                "31",
                "",
                fragment.getString(R.string.logrostr11),
                (R.drawable.cigars1),
                (fragment.cigarettesAvoided * 100f / 250).toLong()
            )
        )
        fragment.doneItems.add(
            Achievement(
                "30",
                "",
                fragment.getString(R.string.logrostr12),
                (R.drawable.cigars1),
                (fragment.cigarettesAvoided * 100f / 500).toLong()
            )
        )
        fragment.doneItems.add(
            Achievement(
                "30eee",
                "",
                fragment.getString(R.string.logrostr13),
                (R.drawable.cigars1),
                (fragment.cigarettesAvoided * 100f / 1000).toLong()
            )
        )
        fragment.doneItems.add(
            Achievement(
                "30uuu",
                "",
                fragment.getString(R.string.logrostr14),
                (R.drawable.cigars1),
                (fragment.cigarettesAvoided * 100f / 5000).toLong()
            )
        )

        // hours elapsed
        fragment.quitLog.add(
            Achievement(
                "29",
                "",
                fragment.getString(R.string.logrostr15),
                R.drawable.plane,
                (elapsed.element / 3600f * 100f / 24).toLong()
            )
        )
        // Elapsed seconds are turned into hours (/3600) and then into a percentage of each hour
        // threshold, from 24 up to 40320. With 36 hours elapsed, the 24-hour item gets 150 and the
        // 72-hour item 50.
        fragment.quitLog.add(
            Achievement(
                "28",
                "",
                fragment.getString(R.string.logrostr16),
                R.drawable.plane,
                (elapsed.element / 3600f * 100f / 72).toLong()
            )
        )
        fragment.quitLog.add(
            Achievement(
                "27",
                "",
                fragment.getString(R.string.logrostr17),
                (R.drawable.airplane),
                (elapsed.element / 3600f * 100f / 168).toLong()
            )
        )
        fragment.quitLog.add(
            Achievement(
                "26",
                "",
                fragment.getString(R.string.logrostr18),
                (R.drawable.airplane),
                (elapsed.element / 3600f * 100f / 240).toLong()
            )
        )
        fragment.quitLog.add(
            Achievement(
                "26a",
                "",
                fragment.getString(R.string.logrostr19),
                (R.drawable.rocket),
                (elapsed.element / 3600f * 100f / 672).toLong()
            )
        )
        fragment.quitLog.add(
            Achievement(
                "26b",
                "",
                fragment.getString(R.string.logrostr20),
                (R.drawable.rockets),
                (elapsed.element / 3600f * 100f / 2016).toLong()
            )
        )
        fragment.quitLog.add(
            Achievement(
                "26c",
                "",
                fragment.getString(R.string.logrostr21),
                (R.drawable.rockets),
                (elapsed.element / 3600f * 100f / 4032).toLong()
            )
        )
        fragment.quitLog.add(
            Achievement(
                "26d",
                "",
                fragment.getString(R.string.logrostr22),
                (R.drawable.trophy),
                (elapsed.element / 3600f * 100f / 8064).toLong()
            )
        )
        fragment.quitLog.add(
            Achievement(
                "26e",
                "",
                fragment.getString(R.string.logrostr23),
                (R.drawable.trophy),
                (elapsed.element / 3600f * 100f / 16128).toLong()
            )
        )
        fragment.quitLog.add(
            Achievement(
                "26f",
                "",
                fragment.getString(R.string.logrostr24),
                (R.drawable.trophy),
                (elapsed.element / 3600f * 100f / 40320).toLong()
            )
        )

        //time saved: hours of life regained at 11 minutes per cigarette not smoked
        fragment.archivedItems.add(
            Achievement(
                "25",
                "",
                fragment.getString(R.string.logrostr25),
                R.drawable.health1,
                (fragment.cigarettesAvoided * 11f / 60f * 100f / 1).toLong()
            )
        )
        // Each avoided cigarette counts as 11 minutes regained, divided by 60 for hours, against
        // thresholds from 1 to 2016 hours. With 60 cigarettes that is 11 hours, which gives 1100
        // against 1 hour, 220 against 5 and 73 against 15.
        fragment.archivedItems.add(
            Achievement(
                "24",
                "",
                fragment.getString(R.string.logrostr26),
                R.drawable.health1,
                (fragment.cigarettesAvoided * 11f / 60f * 100f / 5).toLong()
            )
        )
        fragment.archivedItems.add(
            Achievement(
                "23",
                "",
                fragment.getString(R.string.logrostr27),
                R.drawable.health2,
                (fragment.cigarettesAvoided * 11f / 60f * 100f / 15).toLong()
            )
        )
        fragment.archivedItems.add(
            Achievement(
                "22",
                "",
                fragment.getString(R.string.logrostr28),
                R.drawable.health2,
                (fragment.cigarettesAvoided * 11f / 60f * 100f / 24).toLong()
            )
        )
        fragment.archivedItems.add(
            Achievement(
                "22hgm",
                "",
                fragment.getString(R.string.logrostr29),
                R.drawable.health2,
                (fragment.cigarettesAvoided * 11f / 60f * 100f / 120).toLong()
            )
        )
        fragment.archivedItems.add(
            Achievement(
                "23sdfg",
                "",
                fragment.getString(R.string.logrostr30),
                R.drawable.health2,
                (fragment.cigarettesAvoided * 11f / 60f * 100f / 336).toLong()
            )
        )
        fragment.archivedItems.add(
            Achievement(
                "24sdfg",
                "",
                fragment.getString(R.string.logrostr31),
                R.drawable.relojimg,
                (fragment.cigarettesAvoided * 11f / 60f * 100f / 672).toLong()
            )
        )
        fragment.archivedItems.add(
            Achievement(
                "25sdfg",
                "",
                fragment.getString(R.string.logrostr32),
                R.drawable.relojimg,
                (fragment.cigarettesAvoided * 11f / 60f * 100f / 2016).toLong()
            )
        )

        // health milestones by hours elapsed
        fragment.archivedItems2.add(
            Achievement(
                "21", "",
                fragment.getString(R.string.logrostr33),
                (R.drawable.presion),
                (elapsed.element / 3600f * 100f / 1).toLong()
            )
        )
        // Same hours-elapsed formula as the time category, here against milestones from 1 to
        // 120960 hours; 48 hours elapsed gives 4800 against 1 hour and 400 against 12.
        fragment.archivedItems2.add(
            Achievement(
                "20",
                "",
                fragment.getString(R.string.logrostr34),
                (R.drawable.oxygen),
                (elapsed.element / 3600f * 100f / 12).toLong()
            )
        )
        fragment.archivedItems2.add(
            Achievement(
                "19",
                "",
                fragment.getString(R.string.logrostr35),
                (R.drawable.subita),
                (elapsed.element / 3600f * 100f / 24).toLong()
            )
        )
        fragment.archivedItems2.add(
            Achievement(
                "18",
                "",
                fragment.getString(R.string.logrostr36),
                (R.drawable.nose),
                (elapsed.element / 3600f * 100f / 48).toLong()
            )
        )
        fragment.archivedItems2.add(
            Achievement(
                "17",
                "",
                fragment.getString(R.string.logrostr37),
                (R.drawable.pulmon),
                (elapsed.element / 3600f * 100f / 72).toLong()
            )
        )
        fragment.archivedItems2.add(
            Achievement(
                "16",
                "",
                fragment.getString(R.string.logrostr38),
                (R.drawable.nicotine),
                (elapsed.element / 3600f * 100f / 96).toLong()
            )
        )
        fragment.archivedItems2.add(
            Achievement(
                "15",
                "",
                fragment.getString(R.string.logrostr39),
                (R.drawable.fisica),
                (elapsed.element / 3600f * 100f / 336).toLong()
            )
        )
        fragment.archivedItems2.add(
            Achievement(
                "14",
                "",
                fragment.getString(R.string.logrostr40),
                (R.drawable.sperm),
                (elapsed.element / 3600f * 100f / 336).toLong()
            )
        )
        fragment.archivedItems2.add(
            Achievement(
                "13",
                "",
                fragment.getString(R.string.logrostr41),
                (R.drawable.sun),
                (elapsed.element / 3600f * 100f / 504).toLong()
            )
        )
        fragment.archivedItems2.add(
            Achievement(
                "12",
                "",
                fragment.getString(R.string.logrostr42),
                (R.drawable.hair),
                (elapsed.element / 3600f * 100f / 504).toLong()
            )
        )
        fragment.archivedItems2.add(
            Achievement(
                "11",
                "",
                fragment.getString(R.string.logrostr43),
                (R.drawable.skin),
                (elapsed.element / 3600f * 100f / 672).toLong()
            )
        )
        fragment.archivedItems2.add(
            Achievement(
                "10",
                "",
                fragment.getString(R.string.logrostr44),
                (R.drawable.brain),
                (elapsed.element / 3600f * 100f / 672).toLong()
            )
        )
        fragment.archivedItems2.add(
            Achievement(
                "9",
                "",
                fragment.getString(R.string.logrostr45),
                (R.drawable.insulina),
                (elapsed.element / 3600f * 100f / 1344).toLong()
            )
        )
        fragment.archivedItems2.add(
            Achievement(
                "8",
                "",
                fragment.getString(R.string.logrostr46),
                (R.drawable.forma),
                (elapsed.element / 3600f * 100f / 2016).toLong()
            )
        )
        fragment.archivedItems2.add(
            Achievement(
                "7",
                "",
                fragment.getString(R.string.logrostr47),
                (R.drawable.pulmon),
                (elapsed.element / 3600f * 100f / 1000).toLong()
            )
        )
        fragment.archivedItems2.add(
            Achievement(
                "6",
                "",
                fragment.getString(R.string.logrostr48),
                (R.drawable.mental),
                (elapsed.element / 3600f * 100f / 6048).toLong()
            )
        )
        fragment.archivedItems2.add(
            Achievement(
                "5",
                "",
                fragment.getString(R.string.logrostr49),
                (R.drawable.tooth),
                (elapsed.element / 3600f * 100f / 6048).toLong()
            )
        )
        fragment.archivedItems2.add(
            Achievement(
                "4",
                "",
                fragment.getString(R.string.logrostr50),
                (R.drawable.derrame),
                (elapsed.element / 3600f * 100f / 40320).toLong()
            )
        )
        fragment.archivedItems2.add(
            Achievement(
                "3",
                "",
                fragment.getString(R.string.logrostr51),
                (R.drawable.cancesofago),
                (elapsed.element / 3600f * 100f / 40320).toLong()
            )
        )
        fragment.archivedItems2.add(
            Achievement(
                "2",
                "",
                fragment.getString(R.string.logrostr52),
                (R.drawable.cancerpulm),
                (elapsed.element / 3600f * 100f / 80640).toLong()
            )
        )
        fragment.archivedItems2.add(
            Achievement(
                "1",
                "",
                fragment.getString(R.string.logrostr53),
                (R.drawable.heartdis),
                (elapsed.element / 3600f * 100f / 120960).toLong()
            )
        )

        //categorias
        fragment.achievementCategories.add(
            AchievementCategory(
                fragment.getString(R.string.titlog1),
                fragment.entries
            )
        )
        // Categories are added in the order of the money, cigarette, elapsed-hours, regained-hours
        // and health lists, and the adapter receives them in that order.
        fragment.achievementCategories.add(
            AchievementCategory(
                fragment.getString(R.string.titlog2),
                fragment.doneItems
            )
        )
        fragment.achievementCategories.add(
            AchievementCategory(
                fragment.getString(R.string.titlog3),
                fragment.quitLog
            )
        )
        fragment.achievementCategories.add(
            AchievementCategory(
                fragment.getString(R.string.titlog4),
                fragment.archivedItems
            )
        )
        fragment.achievementCategories.add(
            AchievementCategory(
                fragment.getString(R.string.titlog5),
                fragment.archivedItems2
            )
        )
        // cont counts every completed item in all categories, whether or not it has been
        // celebrated.
        var cont = 0
        //texto
        val listparaCelebrar = ArrayList<Achievement>()
        // achievements is the flat concatenation of the five lists, 6 + 8 + 10 + 8 + 21 = 53
        // items, and both the completed count and the celebration queue scan it.
        fragment.achievements.clear()
        fragment.achievements.addAll(fragment.entries)
        fragment.achievements.addAll(fragment.doneItems)
        fragment.achievements.addAll(fragment.quitLog)
        fragment.achievements.addAll(fragment.archivedItems)
        fragment.achievements.addAll(fragment.archivedItems2)

        // completed achievements not yet marked as celebrated
        for (o in fragment.achievements.indices) {
            // An item is queued when its progress is at least 100 and its "logro" plus id
            // preference is anything but exactly 1f. resetAchievements writes -1 to these keys,
            // and showNextAchievement writes 1 when the panel is dismissed, so a completed item
            // keeps being queued until it has been acknowledged.
            if (fragment.achievements[o].progress >= 100L && ((fragment.activity as MainActivity).getPrefFloat(
                    "logro" + fragment.achievements[o].id
                ) != 1f)
            ) {
                listparaCelebrar.add(fragment.achievements[o])
            }
            if (fragment.achievements[o].progress >= 100L) {
                cont++
            }
        }
        // Shows completed over total, for example 12/53, in two text views.
        fragment.requireView().findViewById<TextView>(R.id.lg2).text = "$cont/${fragment.achievements.size}"
        fragment.requireView().findViewById<TextView>(R.id.progTextNew).text =
            "$cont/${fragment.achievements.size}"

        // A fresh index box starting at 0; an empty queue simply hides the celebration panel.
        fragment.showNextAchievement(listparaCelebrar, Ref.IntRef())

        val logRecEntries = fragment.requireView().findViewById<RecyclerView>(R.id.logRecEntries)
        logRecEntries.setHasFixedSize(false)
        logRecEntries.layoutManager = LinearLayoutManager(fragment.context)
        // Without a context the adapter becomes null and the list shows nothing.
        fragment.achievementAdapter = fragment.context?.let {
            // A new adapter is built on every call with the current categories and the elapsed
            // seconds at this moment.
            AchievementAdapter(
                it,
                fragment.achievementCategories,
                elapsed.element
            )
        }
        logRecEntries.adapter = fragment.achievementAdapter

        fragment.logAdapter?.notifyDataSetChanged()
    }

    private var touchStartX = 0f
    private var touchStartY = 0f
    private var appsAdapter: MenuAdapter? = null

    private var starButtons: ArrayList<ImageButton>? = null
    private var currentIndex = 0
    private var lastTime = 0L

    private var goodRating = 4
    private var maxRating = 5

    /**
     * Hides the start-choice panel and draws the dashboard from the stored profile, so a profile
     * must already be in "saves".
     */
    private fun onRestoreClicked() {
        (findCachedView(ResourceIds.startChoiceLayout) as RelativeLayout).visibility = View.GONE
        refreshDashboard()
    }

    private fun onPinSixClicked(pass: Ref.ObjectRef<String>) {
        enterPinDigit(pass, 6, false)
    }

    // Shows the pending achievements one after another, starting at index.
    private fun showNextAchievement(list: ArrayList<Achievement>?, index: Ref.IntRef) {
        // list is read with !!, so it must not be null; an empty list goes to the else branch and
        // hides the panel.
        if (list!!.size > 0) {
            // Confetti starts 200 ms after the panel opens and streams 60 particles a second for 3
            // seconds from just above the view's top edge, reaching 50 px past each side. Each
            // particle lives one second, fades out and flies in any direction from 0 to 359
            // degrees.
            Handler().postDelayed({
                val konfetti = ResourceIds.konfettiView
                (findCachedView(konfetti) as KonfettiView).build()
                    .addColors(
                        Color.parseColor("#ffc800"), Color.parseColor("#39db3c"), Color.parseColor("#af5eff"),
                        Color.parseColor("#d9211e"), Color.parseColor("#1e9ed9"), Color.parseColor("#0ac8f2")
                    )
                    .setDirection(0.0, 359.0)
                    .setSpeed(1.0f, 5.0f)
                    .setFadeOutEnabled(true)
                    .setTimeToLive(1000L)
                    .addShapes(Shape.Square, Shape.Circle)
                    .addSizes(Size(12))
                    .setPosition(-50.0f, (findCachedView(konfetti) as KonfettiView).width + 50.0f, -50.0f, -50.0f)
                    .streamFor(60, 3000L)
            }, 200L)
            // The panel fades in and the card zooms in for every item shown, including those
            // reached through the button.
            val layout = ResourceIds.achievementLayout
            (findCachedView(layout) as RelativeLayout)
                .startAnimation(AnimationUtils.loadAnimation(requireContext(), R.anim.fadein))
            (findCachedView(layout) as RelativeLayout).visibility = View.VISIBLE
            (findCachedView(ResourceIds.achievementCard) as LinearLayout)
                .startAnimation(AnimationUtils.loadAnimation(requireContext(), R.anim.zoom_in))
            (findCachedView(ResourceIds.achievementImage) as ImageView).setImageResource(list[index.element].image)
            val title = ResourceIds.achievementTitle
            (findCachedView(title) as TextView).text = list[index.element].title
            (findCachedView(ResourceIds.achievementDescription) as TextView).text = list[index.element].subtitle
            // An empty title hides the title view.
            if (list[index.element].title == "") {
                (findCachedView(title) as TextView).visibility = View.GONE
            }
            val button = ResourceIds.achievementButton
            (findCachedView(button) as Button).setOnClickListener {
                // index was advanced at the end of the call that showed the current item, so this
                // compares the size with the next position. With two items, the first press shows
                // item 2, and the second press closes the panel and marks both items celebrated.
                if (list.size > index.element) {
                    showNextAchievement(list, index)
                } else {
                    (findCachedView(ResourceIds.achievementLayout) as RelativeLayout).visibility = View.GONE
                    // Marks every queued item as celebrated by storing 1f under its "logro" key,
                    // so none of them is queued again.
                    val size = list.size
                    for (i in 0 until size) {
                        (activity as MainActivity).storeFloatPref("logro" + list[i].id, 1.0f)
                    }
                }
            }
            (activity as MainActivity).addAnimToBtn(findCachedView(button) as Button)
            val mainActivity = activity as MainActivity
            val close = ResourceIds.achievementClose
            mainActivity.addAnimToBtn(findCachedView(close) as TextView)
            (findCachedView(close) as TextView).setOnClickListener {
                (findCachedView(ResourceIds.achievementLayout) as RelativeLayout).visibility = View.GONE
                // Closing early also marks every queued item, including those not yet shown, so
                // skipped items are not celebrated later.
                val size = list.size
                for (i in 0 until size) {
                    (activity as MainActivity).storeFloatPref("logro" + list[i].id, 1.0f)
                }
            }
            // Advanced after the listeners are set; they read the box only when pressed, so they
            // see the new value.
            index.element++
        } else {
            (findCachedView(ResourceIds.achievementLayout) as RelativeLayout).visibility = View.GONE
        }
    }

    /**
     * Hides the start-choice panel and starts the questionnaire, whose last step overwrites
     * "saves".
     */
    private fun onNewStartClicked() {
        (findCachedView(ResourceIds.startChoiceLayout) as RelativeLayout).visibility = View.GONE
        startQuitFlow()
    }

    private fun onPinSevenClicked(pass: Ref.ObjectRef<String>) {
        enterPinDigit(pass, 7, false)
    }

    /**
     * Loads three star animations with random durations and shares each one between two sparkles,
     * so sparkles 1 and 4, 2 and 5, and 3 and 6 run with the same duration.
     */
    private fun animateSparkles() {
        val animation = AnimationUtils.loadAnimation(requireContext(), R.anim.star)
        // random() picks a value from the inclusive range 500 to 1000 ms.
        animation.duration = (500L..1000L).random()
        val animation1 = AnimationUtils.loadAnimation(requireContext(), R.anim.star)
        animation1.duration = (500L..1000L).random()
        val animation2 = AnimationUtils.loadAnimation(requireContext(), R.anim.star)
        animation2.duration = (500L..1000L).random()
        (findCachedView(ResourceIds.sparkle1) as ImageView).startAnimation(animation)
        (findCachedView(ResourceIds.sparkle2) as ImageView).startAnimation(animation1)
        (findCachedView(ResourceIds.sparkle3) as ImageView).startAnimation(animation2)
        (findCachedView(ResourceIds.sparkle4) as ImageView).startAnimation(animation)
        (findCachedView(ResourceIds.sparkle5) as ImageView).startAnimation(animation1)
        (findCachedView(ResourceIds.sparkle6) as ImageView).startAnimation(animation2)
    }

    private fun onPinEightClicked(pass: Ref.ObjectRef<String>) {
        enterPinDigit(pass, 8, false)
    }

    private fun onPinNineClicked(pass: Ref.ObjectRef<String>) {
        enterPinDigit(pass, 9, false)
    }

    private fun onPinZeroClicked(pass: Ref.ObjectRef<String>) {
        enterPinDigit(pass, 0, false)
    }

    // Adds a digit to the entered PIN (or removes the last one) and checks it once four digits are in.
    private fun enterPinDigit(pass: Ref.ObjectRef<String>, digit: Int, delete: Boolean) {
        // A 55 ms buzz for every key; a wrong PIN adds a 500 ms one below.
        vibrate(55L)
        if (delete) {
            // dropLast(1) on an empty entry leaves it empty, so backspace on nothing is harmless.
            pass.element = pass.element.dropLast(1)
        } else if (pass.element.length < 4) {
            pass.element = pass.element + digit
        }
        // Dots 1 to 3 are filled for each digit present: with "12", dots 1 and 2 are filled and
        // dot 3 is empty. Dot 4 is not filled here, because a fourth digit goes straight to the
        // check below.
        if (pass.element.length > 0) {
            (findCachedView(ResourceIds.pinDot1) as ImageView).setImageResource(R.drawable.filledcircle)
        } else {
            (findCachedView(ResourceIds.pinDot1) as ImageView).setImageResource(R.drawable.circle)
        }
        if (pass.element.length > 1) {
            (findCachedView(ResourceIds.pinDot2) as ImageView).setImageResource(R.drawable.filledcircle)
        } else {
            (findCachedView(ResourceIds.pinDot2) as ImageView).setImageResource(R.drawable.circle)
        }
        if (pass.element.length > 2) {
            (findCachedView(ResourceIds.pinDot3) as ImageView).setImageResource(R.drawable.filledcircle)
        } else {
            (findCachedView(ResourceIds.pinDot3) as ImageView).setImageResource(R.drawable.circle)
        }
        if (pass.element.length > 3) {
            // A match with the stored PIN hides the lock layout and shows the main layout.
            if (pass.element == (activity as MainActivity).getPrefString("PIN")) {
                (findCachedView(ResourceIds.pinLayout) as RelativeLayout).visibility = View.GONE
                (findCachedView(ResourceIds.mainLayout) as RelativeLayout).visibility = View.VISIBLE
            } else {
                // A mismatch empties the entry, shakes the dots, clears all four of them and
                // vibrates for 500 ms, so the next key starts a new attempt.
                pass.element = ""
                (findCachedView(ResourceIds.pinDots) as LinearLayout)
                    .startAnimation(AnimationUtils.loadAnimation(requireContext(), R.anim.shake))
                (findCachedView(ResourceIds.pinDot1) as ImageView).setImageResource(R.drawable.circle)
                (findCachedView(ResourceIds.pinDot2) as ImageView).setImageResource(R.drawable.circle)
                (findCachedView(ResourceIds.pinDot3) as ImageView).setImageResource(R.drawable.circle)
                (findCachedView(ResourceIds.pinDot4) as ImageView).setImageResource(R.drawable.circle)
                vibrate(500L)
            }
        }
    }

    private fun onStatsClicked() {
        // Loads new animation objects each time the details overlay is opened.
        showDetailsOverlay(AnimationUtils.loadAnimation(requireContext(), R.anim.fadein), AnimationUtils.loadAnimation(requireContext(), R.anim.zoom_in), requireView())
    }

    /**
     * Called from onResume. Nothing happens while the splash layout is visible. Otherwise an empty
     * "saves" value means there is no profile and starts the questionnaire, and any other value
     * hides the splash and draws the dashboard.
     */
    private fun checkSaves() {
        val layout = ResourceIds.splashLayout
        if ((findCachedView(layout) as RelativeLayout).visibility != View.VISIBLE) {
            if ((activity as MainActivity).getPrefString("saves") == "") {
                startQuitFlow()
            } else {
                (findCachedView(layout) as RelativeLayout).visibility = View.GONE
                refreshDashboard()
            }
        }
    }

    private fun onTipsClicked() {
        showTips()
    }

    private fun setupRatingStars() {
        (findCachedView(ResourceIds.contentLayout) as LinearLayout).visibility = View.VISIBLE
        (findCachedView(ResourceIds.completedLayout) as LinearLayout).visibility = View.GONE
        // The stars are wired unless "rated" holds 5f, which onRateSubmit stores after any
        // submitted rating, so the prompt keeps appearing until one rating has been sent.
        if ((activity as MainActivity).getPrefFloat("rated") != 5.0f) {
            (findCachedView(ResourceIds.mstar1) as ImageButton).setOnClickListener { showRating(1) }
            (findCachedView(ResourceIds.mstar2) as ImageButton).setOnClickListener { showRating(2) }
            (findCachedView(ResourceIds.mstar3) as ImageButton).setOnClickListener { showRating(3) }
            (findCachedView(ResourceIds.mstar4) as ImageButton).setOnClickListener { showRating(4) }
            (findCachedView(ResourceIds.mstar5) as ImageButton).setOnClickListener { showRating(5) }
            // starButtons must be filled before showRating runs, because showRating indexes it
            // with !!. The buttons are stored in star order, so index 0 is the first star.
            starButtons = ArrayList()
            starButtons = arrayListOf(
                findCachedView(ResourceIds.mstar1) as ImageButton,
                findCachedView(ResourceIds.mstar2) as ImageButton,
                findCachedView(ResourceIds.mstar3) as ImageButton,
                findCachedView(ResourceIds.mstar4) as ImageButton,
                findCachedView(ResourceIds.mstar5) as ImageButton
            )
            (findCachedView(ResourceIds.ratingLayout) as LinearLayout).visibility = View.VISIBLE
        } else {
            (findCachedView(ResourceIds.ratingLayout) as LinearLayout).visibility = View.GONE
        }
    }

    // Collects the records that fall on the selected calendar day.
    private fun showSelectedDayRecords() {
        val list = ArrayList<Relapse>()
        // relapses is read with !!, so a profile must be loaded; refreshDashboard loads it and
        // sets cachedDay before it calls this method.
        val size = dayState.relapses!!.size
        for (i in 0 until size) {
            val instance = Calendar.getInstance()
            instance.timeInMillis = dayState.relapses!![i].time
            val day = instance.get(Calendar.DAY_OF_MONTH)
            // A relapse matches when its local day of month, zero-based month and year all equal
            // the cached day's, with dayText parsed as an Int. A relapse on 3 March matches
            // dayText "3", month 2 and the same year.
            if (day == cachedDay!!.dayText.toInt()) {
                if (cachedDay!!.month == instance.get(Calendar.MONTH)) {
                    if (cachedDay!!.year == instance.get(Calendar.YEAR)) {
                        list.add(dayState.relapses!![i])
                    }
                }
            }
        }
        // onResult is assigned in showMonth, so setupCalendar must have run before this call.
        onResult(list, cachedDay!!)
    }

    /**
     * Opens the tips panel and fills its list with 33 Tip items named "consejo1" to "consejo33";
     * the range 1 until 34 leaves out 34.
     */
    private fun showTips() {
        val layout = ResourceIds.tipsLayout
        (findCachedView(layout) as RelativeLayout)
            .startAnimation(AnimationUtils.loadAnimation(requireContext(), R.anim.fadein))
        (findCachedView(layout) as RelativeLayout).visibility = View.VISIBLE
        val scroll = ResourceIds.tipsScroll
        (findCachedView(scroll) as ScrollView)
            .startAnimation(AnimationUtils.loadAnimation(requireContext(), R.anim.zoom_in))
        (findCachedView(scroll) as ScrollView).scrollY = 0
        val close = ResourceIds.tipsClose
        (findCachedView(close) as ImageView).setOnClickListener {
            (findCachedView(ResourceIds.tipsLayout) as RelativeLayout).visibility = View.GONE
        }
        val animation = AnimationUtils.loadAnimation(requireContext(), R.anim.fadein)
        (findCachedView(close) as ImageView).visibility = View.INVISIBLE
        animation.startOffset = 300L
        (findCachedView(close) as ImageView).startAnimation(animation)
        (findCachedView(close) as ImageView).visibility = View.VISIBLE
        val list = ArrayList<Tip>()
        for (i in 1 until 34) {
            list.add(Tip("consejo$i"))
        }
        val tipsList = ResourceIds.tipsList
        (findCachedView(tipsList) as RecyclerView).setHasFixedSize(false)
        val view = findCachedView(tipsList) as RecyclerView
        view.layoutManager = LinearLayoutManager(context)
        // Without a context the tips list gets no adapter and stays empty.
        tipAdapter = if (context != null) {
            TipAdapter(requireContext(), list)
        } else {
            null
        }
        (findCachedView(tipsList) as RecyclerView).adapter = tipAdapter
        logAdapter?.notifyDataSetChanged()
    }

    /**
     * Parses the app-list JSON into AppInfo items and binds them to appsList. Each object must
     * have "title", "image", "BitlyLink" and "appId", since getString throws for a missing key and
     * the exception leaves this method; onLifeAppsLoaded catches it. "imglink" may be missing, in
     * which case it stays an empty string.
     */
    private fun loadApps(json: String) {
        val list = ArrayList<AppInfo>()
        // A string that is not a JSON array makes this constructor throw.
        val array = JSONArray(json)
        val length = array.length()
        for (i in 0 until length) {
            val app = AppInfo(null, null, null, null, null)
            val title = array.getJSONObject(i).getString("title")
            val image = array.getJSONObject(i).getString("image")
            val bitlyLink = array.getJSONObject(i).getString("BitlyLink")
            val appId = array.getJSONObject(i).getString("appId")
            var imgLink = ""
            try {
                imgLink = array.getJSONObject(i).getString("imglink")
            } catch (e: Exception) {
                // "imglink" is optional
            }
            app.title = title
            app.iconName = image
            app.link = bitlyLink
            app.packageName = appId
            app.iconUrl = imgLink
            // Leaves this app itself out of the list.
            if (appId != "garrebex.daycounter.quitsmoking") {
                list.add(app)
            }
        }
        val context = context
        appsAdapter = if (context != null) {
            MenuAdapter(context, activity as MainActivity, list)
        } else {
            null
        }
        (findCachedView(ResourceIds.appsList) as RecyclerView).adapter = appsAdapter
        appsAdapter?.notifyDataSetChanged()
    }

    /**
     * Assigned in showMonth. It receives the records of one day together with that day, shows
     * them, and stores the day in cachedDay; the calendar adapter and showSelectedDayRecords call
     * it.
     */
    lateinit var onResult: (ArrayList<Relapse>, CalendarDay) -> Unit

    private val allAchievements = ArrayList<Achievement>()

    private var pageSize = 20

    /**
     * Opens the relapse panel for cachedDay. The calendar takes the cached day, month and year but
     * keeps the current hour and minute, so a day chosen at 14:07 shows that date with 14:07. The
     * count box starts at 1 and the time box at that calendar instant, and the confirm, count and
     * date listeners all share those two boxes.
     */
    private fun showSelectedDate() {

        // The date format uses a locale built from the default language in lower case and the
        // default country.
        val locale = Locale(Locale.getDefault().language.lowercase(Locale.getDefault()), Locale.getDefault().country)
        val calendar = Calendar.getInstance()

        // cachedDay is read with !!; refreshDashboard sets it to today when nothing is selected.
        calendar[Calendar.DAY_OF_MONTH] = cachedDay!!.dayText.toInt()
        calendar[Calendar.MONTH] = cachedDay!!.month
        calendar[Calendar.YEAR] = cachedDay!!.year

        val formatDate = DateFormat.getDateInstance(DateFormat.DEFAULT,locale).format(calendar.time)
        // Hours are not padded and minutes are, giving for example 9:05 or 14:30.
        requireView().findViewById<TextView>(ResourceIds.recordDateText).text = formatDate+ " "+calendar[Calendar.HOUR_OF_DAY]+":"+if (calendar[Calendar.MINUTE]>=10)calendar[Calendar.MINUTE] else  "0"+calendar[Calendar.MINUTE]

        requireView().findViewById<RelativeLayout>(ResourceIds.recordPanel).startAnimation(AnimationUtils.loadAnimation(
            requireContext(),
            R.anim.fadein
        ))
        requireView().findViewById<RelativeLayout>(ResourceIds.recordPanel).visibility = View.VISIBLE
        requireView().findViewById<LinearLayout>(ResourceIds.recordPanelContent).startAnimation(AnimationUtils.loadAnimation(requireContext(),R.anim.zoom_in_menu))

        //close panel
        (activity as MainActivity).addAnimToBtn(requireView().findViewById<ImageView>(ResourceIds.recordCloseButton))
        (activity as MainActivity).addAnimToBtn(requireView().findViewById<ImageView>(ResourceIds.recordConfirmButton))
        requireView().findViewById<ImageView>(ResourceIds.recordCloseButton).setOnClickListener { onDismissPanel(it) }

        val smokedCigars = Ref.IntRef()
        smokedCigars.element = 1

        (activity as MainActivity).addAnimToBtn(requireView().findViewById<ImageView>(ResourceIds.cigarsMinusButton))
        (activity as MainActivity).addAnimToBtn(requireView().findViewById<ImageView>(ResourceIds.cigarsPlusButton))
        requireView().findViewById<TextView>(ResourceIds.cigarsCountText).text = "" + smokedCigars.element
        requireView().findViewById<ImageView>(ResourceIds.cigarsMinusButton).setOnClickListener { onDecrementCigars(smokedCigars, this, it) }
        requireView().findViewById<ImageView>(ResourceIds.cigarsPlusButton).setOnClickListener { onIncrementCigars(smokedCigars, this, it) }

        val tiempoSeleccionado = Ref.LongRef()
        // Unless the picker changes it, onConfirmRecord uses this value as the relapse time.
        tiempoSeleccionado.element = calendar.timeInMillis

        requireView().findViewById<ImageView>(ResourceIds.recordConfirmButton).setOnClickListener { onConfirmRecord(tiempoSeleccionado, this, smokedCigars, it) }
        requireView().findViewById<TextView>(ResourceIds.recordErrorText).visibility = View.GONE
        requireView().findViewById<TextView>(ResourceIds.recordDateText).setOnClickListener { onShowDatePicker(this, tiempoSeleccionado, it) }

    }

    /**
     * Starts with the PIN overlay and message hidden and binds the lock button to
     * onShowPinOverlay.
     */
    private fun setupOverlay() {
        requireView().findViewById<RelativeLayout>(ResourceIds.pinOverlay)
            .visibility = View.GONE
        requireView().findViewById<TextView>(ResourceIds.overlayMessageText)
            .visibility = View.GONE
        requireView().findViewById<ImageView>(ResourceIds.lockButton).setOnClickListener { onShowPinOverlay(this, it) }
    }

    private val mHandler = Handler()
    private var milisegSeleccionados = 0L

    //rating
    private var buttonsList: ArrayList<ImageButton>? = null
    private var rankSelected = 0

    private var adapter: MenuAdapter? = null
    private var adapter1: CalendarAdapter? = null

    private val menuGoalsList = ArrayList<Achievement>()

    /**
     * Moves the relapse picker on by one step per press. Step 1 swaps the date picker for the time
     * picker. Any later press combines the picked date and time into tiempoSeleccionado, shows it
     * as text, closes the panel and shows a warning if the time lies in the future. Seconds and
     * milliseconds come from the moment of pressing, since only day, month, year, hour and minute
     * are set.
     */
    private fun onDateStepNext(step: Ref.IntRef, tiempoSeleccionado: Ref.LongRef, view: View) {
        step.element++
        when (step.element) {
            1 -> {
                requireView().findViewById<TextView>(ResourceIds.datePanelTitle).text = getString(R.string.hora)
                requireView().findViewById<DatePicker>(ResourceIds.datePicker).visibility = View.GONE
                requireView().findViewById<TimePicker>(ResourceIds.timePicker).visibility = View.VISIBLE

            }
            else -> {
                val calAux = Calendar.getInstance()
                calAux.set(Calendar.DAY_OF_MONTH, requireView().findViewById<DatePicker>(ResourceIds.datePicker).dayOfMonth)
                calAux.set(Calendar.MONTH, requireView().findViewById<DatePicker>(ResourceIds.datePicker).month)
                calAux.set(Calendar.YEAR, requireView().findViewById<DatePicker>(ResourceIds.datePicker).year)
                // Hour of day runs from 0 to 23.
                calAux.set(Calendar.HOUR_OF_DAY, requireView().findViewById<TimePicker>(ResourceIds.timePicker).hour)
                calAux.set(Calendar.MINUTE, requireView().findViewById<TimePicker>(ResourceIds.timePicker).minute)
                val locale = Locale(Locale.getDefault().language.toLowerCase(), Locale.getDefault().country)
                val df = DateFormat.getDateInstance(DateFormat.MEDIUM, locale)
                val fecha = df.format(calAux.time)
                val mins = calAux[Calendar.MINUTE]
                // Minutes are padded to two digits, so 7 hours and 5 minutes end the text with
                // "7:05".
                requireView().findViewById<TextView>(ResourceIds.pickedDateText).text = "$fecha ${calAux[Calendar.HOUR_OF_DAY]}:${if (mins > 9) mins else "0" + mins}"
                tiempoSeleccionado.element = calAux.timeInMillis
                requireView().findViewById<RelativeLayout>(ResourceIds.datePanel).startAnimation(AnimationUtils.loadAnimation(requireContext(), R.anim.fadeout))
                requireView().findViewById<LinearLayout>(ResourceIds.datePanelContent).startAnimation(AnimationUtils.loadAnimation(requireContext(), R.anim.fadeout))
                requireView().findViewById<RelativeLayout>(ResourceIds.datePanel).visibility = View.GONE
                // The warning only informs; onConfirmRecord still rejects a future time when the
                // relapse is confirmed.
                if (tiempoSeleccionado.element > System.currentTimeMillis()) {
                    requireView().findViewById<TextView>(ResourceIds.pickedDateFutureWarning).visibility = View.VISIBLE
                    requireView().findViewById<TextView>(ResourceIds.pickedDateFutureWarning).startAnimation(AnimationUtils.loadAnimation(requireContext(), R.anim.popin))
                } else {
                    requireView().findViewById<TextView>(ResourceIds.pickedDateFutureWarning).visibility = View.GONE
                }
            }
        }
    }

    /**
     * Each onPinDigitN forwards its digit as an append to handlePinDigit with the overlay's shared
     * boxes.
     */
    private fun onPinDigit2(pass: Ref.ObjectRef<String>, isChangingPass: Ref.BooleanRef, step: Ref.IntRef, passAux: Ref.ObjectRef<String>, view: View) {
        handlePinDigit(pass, isChangingPass, step, passAux, 2)
    }

    private fun onDismissPanel(view: View) {
        (activity as MainActivity).hideKeyboard(requireContext())
        requireView().findViewById<RelativeLayout>(ResourceIds.overlayPanel).startAnimation(AnimationUtils.loadAnimation(requireContext(), R.anim.fadeout))
        requireView().findViewById<RelativeLayout>(ResourceIds.overlayPanel).visibility = View.GONE
    }

    private fun onPinDigit3(pass: Ref.ObjectRef<String>, isChangingPass: Ref.BooleanRef, step: Ref.IntRef, passAux: Ref.ObjectRef<String>, view: View) {
        handlePinDigit(pass, isChangingPass, step, passAux, 3)
    }

    /**
     * Marks rank stars as selected. All five star buttons are first set to unselected, then
     * starButtons entries from rank-1 down to 0 are set, so rank 3 selects the first three. The
     * rank is kept for onRateSubmit, and the rate button becomes fully opaque and clickable.
     */
    private fun showRating(rank: Int) {
        requireView().findViewById<LinearLayout>(ResourceIds.ratingFeedbackLayout).visibility = View.VISIBLE
        requireView().findViewById<LinearLayout>(ResourceIds.ratingButtonLayout).visibility = View.VISIBLE
        requireView().findViewById<Button>(ResourceIds.rateButton).startAnimation(AnimationUtils.loadAnimation(requireContext(), R.anim.popin))
        requireView().findViewById<ImageButton>(ResourceIds.starButton1).setBackgroundResource(R.drawable.starun)
        requireView().findViewById<ImageButton>(ResourceIds.starButton2).setBackgroundResource(R.drawable.starun)
        requireView().findViewById<ImageButton>(ResourceIds.starButton3).setBackgroundResource(R.drawable.starun)
        requireView().findViewById<ImageButton>(ResourceIds.starButton4).setBackgroundResource(R.drawable.starun)
        requireView().findViewById<ImageButton>(ResourceIds.starButton5).setBackgroundResource(R.drawable.starun)
        // rank 0 gives an empty loop, so no star is selected.
        for (i in rank - 1 downTo 0) {
            starButtons!![i].setBackgroundResource(R.drawable.starsel)
        }
        rankSelected = rank
        requireView().findViewById<Button>(ResourceIds.rateButton).alpha = 1f
        requireView().findViewById<Button>(ResourceIds.rateButton).setOnClickListener { view -> onRateSubmit(view) }
    }

    private fun onPinDigit4(pass: Ref.ObjectRef<String>, isChangingPass: Ref.BooleanRef, step: Ref.IntRef, passAux: Ref.ObjectRef<String>, view: View) {
        handlePinDigit(pass, isChangingPass, step, passAux, 4)
    }

    /**
     * Four or five stars set MainActivity.rated and start an ACTION_VIEW intent for this package's
     * store details; lower ratings only show the thanks text. In both cases "rated" is stored as
     * 5f, which keeps setupRatingStars from showing the stars again.
     */
    private fun onRateSubmit(view: View) {
        requireView().findViewById<LinearLayout>(ResourceIds.ratingFeedbackLayout).visibility = View.GONE
        requireView().findViewById<LinearLayout>(ResourceIds.ratingButtonLayout).visibility = View.GONE
        if (rankSelected >= 4) {
            MainActivity.rated = true
            requireView().findViewById<LinearLayout>(ResourceIds.ratingStarsLayout).visibility = View.GONE
            requireView().findViewById<Button>(ResourceIds.rateButton).visibility = View.GONE
            requireView().findViewById<TextView>(ResourceIds.ratingQuestionText).visibility = View.GONE
            requireView().findViewById<TextView>(ResourceIds.ratingThanksText).visibility = View.VISIBLE
            requireView().findViewById<TextView>(ResourceIds.ratingThanksText).text = getString(R.string.gracias)
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=${requireContext().packageName}")))
        } else {
            requireView().findViewById<LinearLayout>(ResourceIds.ratingStarsLayout).visibility = View.GONE
            requireView().findViewById<Button>(ResourceIds.rateButton).visibility = View.GONE
            requireView().findViewById<TextView>(ResourceIds.ratingQuestionText).visibility = View.GONE
            requireView().findViewById<TextView>(ResourceIds.ratingThanksText).visibility = View.VISIBLE
            requireView().findViewById<TextView>(ResourceIds.ratingThanksText).text = getString(R.string.gracias)
        }

        (activity as MainActivity).storeFloatPref("rated", 5f)
    }

    private fun onPinDigit5(pass: Ref.ObjectRef<String>, isChangingPass: Ref.BooleanRef, step: Ref.IntRef, passAux: Ref.ObjectRef<String>, view: View) {
        handlePinDigit(pass, isChangingPass, step, passAux, 5)
    }

    private fun onPinDigit6(pass: Ref.ObjectRef<String>, isChangingPass: Ref.BooleanRef, step: Ref.IntRef, passAux: Ref.ObjectRef<String>, view: View) {
        handlePinDigit(pass, isChangingPass, step, passAux, 6)
    }

    private fun onPinDigit7(pass: Ref.ObjectRef<String>, isChangingPass: Ref.BooleanRef, step: Ref.IntRef, passAux: Ref.ObjectRef<String>, view: View) {
        handlePinDigit(pass, isChangingPass, step, passAux, 7)
    }

    /**
     * Opens the picker for the quit start time in the questionnaire: today's date, the date picker
     * first, a fresh step box at 0, and onDateTimeSet on the next button, which writes startMillis
     * after the second press.
     */
    private fun showDatePicker() {
        val cal = Calendar.getInstance()
        requireView().findViewById<DatePicker>(ResourceIds.datePicker).updateDate(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH))
        requireView().findViewById<DatePicker>(ResourceIds.datePicker).visibility = View.VISIBLE
        requireView().findViewById<TimePicker>(ResourceIds.timePicker).visibility = View.GONE
        requireView().findViewById<RelativeLayout>(ResourceIds.datePanel).startAnimation(AnimationUtils.loadAnimation(requireContext(), R.anim.fadein))
        requireView().findViewById<LinearLayout>(ResourceIds.datePanelContent).startAnimation(AnimationUtils.loadAnimation(requireContext(), R.anim.zoom_in))
        requireView().findViewById<RelativeLayout>(ResourceIds.datePanel).visibility = View.VISIBLE
        (activity as MainActivity).addAnimToBtn(requireView().findViewById<ImageView>(ResourceIds.datePanelClose))
        (activity as MainActivity).addAnimToBtn(requireView().findViewById<ImageView>(ResourceIds.datePanelNext))
        val step = Ref.IntRef()
        requireView().findViewById<ImageView>(ResourceIds.datePanelClose).setOnClickListener { view -> hideDatePanel(view) }
        requireView().findViewById<TextView>(ResourceIds.datePanelTitle).text = getString(R.string.fecha)
        requireView().findViewById<ImageView>(ResourceIds.datePanelNext).setOnClickListener { view -> onDateTimeSet(step, view) }
    }

    private fun onPinDigit0(pass: Ref.ObjectRef<String>, isChangingPass: Ref.BooleanRef, step: Ref.IntRef, passAux: Ref.ObjectRef<String>, view: View) {
        handlePinDigit(pass, isChangingPass, step, passAux, 0)
    }

    private fun hideDatePanel(view: View) {
        requireView().findViewById<RelativeLayout>(ResourceIds.datePanel).startAnimation(AnimationUtils.loadAnimation(requireContext(), R.anim.fadeout))
        requireView().findViewById<LinearLayout>(ResourceIds.datePanelContent).startAnimation(AnimationUtils.loadAnimation(requireContext(), R.anim.fadeout))
        requireView().findViewById<RelativeLayout>(ResourceIds.datePanel).visibility = View.GONE
    }

    // clear removes the last entered digit instead of appending one
    private fun handlePinDigit(pass: Ref.ObjectRef<String>, isChangingPass: Ref.BooleanRef, step: Ref.IntRef, passAux: Ref.ObjectRef<String>, digit: Int, clear: Boolean=false) {
        // Entry and dot handling follow the same rules as enterPinDigit; what happens at four
        // digits depends on whether a PIN is stored and whether it is being changed.
        vibrate(55L)
        if (clear) pass.element = pass.element.dropLast(1)
        else if(pass.element.length<4) pass.element += digit
        if(pass.element.isNotEmpty()) requireView().findViewById<ImageView>(ResourceIds.pinDot1).setImageResource(R.drawable.filledcircle)
        else requireView().findViewById<ImageView>(ResourceIds.pinDot1).setImageResource(R.drawable.circle)
        if(pass.element.length>1) requireView().findViewById<ImageView>(ResourceIds.pinDot2).setImageResource(R.drawable.filledcircle)
        else requireView().findViewById<ImageView>(ResourceIds.pinDot2).setImageResource(R.drawable.circle)
        if(pass.element.length>2) requireView().findViewById<ImageView>(ResourceIds.pinDot3).setImageResource(R.drawable.filledcircle)
        else requireView().findViewById<ImageView>(ResourceIds.pinDot3).setImageResource(R.drawable.circle)
        // With four digits: when no PIN is stored or the change flag is set, the confirm text
        // becomes active and runs onConfirmPinClick; when a PIN is stored and not being changed,
        // the entry is checked directly.
        if (pass.element.length>3) {
            // With a stored PIN that is not being changed, the entry must match it
            if((activity as MainActivity).getPrefString("PIN").isNullOrEmpty() || isChangingPass.element) {
                requireView().findViewById<ImageView>(ResourceIds.pinDot4).setImageResource(R.drawable.filledcircle)
                requireView().findViewById<TextView>(ResourceIds.pinConfirmText).alpha = 1f
                requireView().findViewById<TextView>(ResourceIds.pinConfirmText).startAnimation(AnimationUtils.loadAnimation(requireContext(), R.anim.popin))
                // The listener is set again on each complete entry with the same boxes, so
                // confirming uses the entry present at the time of the press.
                requireView().findViewById<TextView>(ResourceIds.pinConfirmText).setOnClickListener { view -> onConfirmPinClick(step, passAux, pass, this, view) }
            } else {
                // A correct PIN replaces the keypad with the remove and change options.
                if(pass.element == (activity as MainActivity).getPrefString("PIN")) {
                    requireView().findViewById<LinearLayout>(ResourceIds.pinEntryLayout).visibility = View.GONE
                    requireView().findViewById<LinearLayout>(ResourceIds.pinOptionsLayout).visibility = View.VISIBLE
                    requireView().findViewById<LinearLayout>(ResourceIds.removePinButton).setOnClickListener { view -> onRemovePinClick(this, view) }
                    requireView().findViewById<LinearLayout>(ResourceIds.changePinButton).setOnClickListener { view -> onChangePinClick(this, pass, isChangingPass, view) }
                } else {
                    // A wrong PIN gets the same reset as in enterPinDigit.
                    pass.element = ""
                    requireView().findViewById<LinearLayout>(ResourceIds.pinDotsLayout).startAnimation(AnimationUtils.loadAnimation(requireContext(), R.anim.shake))
                    requireView().findViewById<ImageView>(ResourceIds.pinDot1).setImageResource(R.drawable.circle)
                    requireView().findViewById<ImageView>(ResourceIds.pinDot2).setImageResource(R.drawable.circle)
                    requireView().findViewById<ImageView>(ResourceIds.pinDot3).setImageResource(R.drawable.circle)
                    requireView().findViewById<ImageView>(ResourceIds.pinDot4).setImageResource(R.drawable.circle)
                    vibrate(500L)
                }
            }
        } else {
            // Below four digits the confirm text returns to half opacity and loses its listener,
            // so an entry shortened by backspace cannot be confirmed.
            requireView().findViewById<TextView>(ResourceIds.pinConfirmText).alpha = .5f
            requireView().findViewById<TextView>(ResourceIds.pinConfirmText).setOnClickListener(null)
            requireView().findViewById<ImageView>(ResourceIds.pinDot4).setImageResource(R.drawable.circle)
        }
    }

    /**
     * Same two-press flow as onDateStepNext, but the result goes to startMillis and to the
     * questionnaire's date text. Below API 23 the hour and minute stay those of the moment of
     * pressing, because TimePicker.hour and minute only exist from API 23 on.
     */
    private fun onDateTimeSet(step: Ref.IntRef, view: View) {
        step.element++
        when (step.element) {
            1 -> {
                requireView().findViewById<TextView>(ResourceIds.datePanelTitle).text = getString(R.string.hora)
                requireView().findViewById<DatePicker>(ResourceIds.datePicker).visibility = View.GONE
                requireView().findViewById<TimePicker>(ResourceIds.timePicker).visibility = View.VISIBLE

            }
            else -> {
                val calAux = Calendar.getInstance()
                calAux.set(Calendar.DAY_OF_MONTH, requireView().findViewById<DatePicker>(ResourceIds.datePicker).dayOfMonth)
                calAux.set(Calendar.MONTH, requireView().findViewById<DatePicker>(ResourceIds.datePicker).month)
                calAux.set(Calendar.YEAR, requireView().findViewById<DatePicker>(ResourceIds.datePicker).year)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    calAux.set(Calendar.HOUR_OF_DAY, requireView().findViewById<TimePicker>(ResourceIds.timePicker).hour)
                    calAux.set(Calendar.MINUTE, requireView().findViewById<TimePicker>(ResourceIds.timePicker).minute)
                }
                val locale = Locale(Locale.getDefault().language.toLowerCase(), Locale.getDefault().country)
                val df = DateFormat.getDateInstance(DateFormat.MEDIUM, locale)
                val fecha = df.format(calAux.time)
                val mins = calAux[Calendar.MINUTE]
                requireView().findViewById<TextView>(R.id.datesetter_moto).text = "$fecha ${calAux[Calendar.HOUR_OF_DAY]}:${if (mins > 9) mins else "0" + mins}"
                startMillis = calAux.timeInMillis
                requireView().findViewById<RelativeLayout>(ResourceIds.datePanel).startAnimation(AnimationUtils.loadAnimation(requireContext(), R.anim.fadeout))
                requireView().findViewById<LinearLayout>(ResourceIds.datePanelContent).startAnimation(AnimationUtils.loadAnimation(requireContext(), R.anim.fadeout))
                requireView().findViewById<RelativeLayout>(ResourceIds.datePanel).visibility = View.GONE
                // A future start is accepted and only flagged with a warning.
                if (startMillis > System.currentTimeMillis()) {
                    requireView().findViewById<TextView>(ResourceIds.selectedDateFutureWarning).visibility = View.VISIBLE
                    requireView().findViewById<TextView>(ResourceIds.selectedDateFutureWarning).startAnimation(AnimationUtils.loadAnimation(requireContext(), R.anim.popin))
                } else {
                    requireView().findViewById<TextView>(ResourceIds.selectedDateFutureWarning).visibility = View.GONE
                }
            }
        }
    }

    private fun onPinDigit8(pass: Ref.ObjectRef<String>, isChangingPass: Ref.BooleanRef, step: Ref.IntRef, passAux: Ref.ObjectRef<String>, view: View) {
        handlePinDigit(pass, isChangingPass, step, passAux, 8)
    }

    private fun onPinDigit9(pass: Ref.ObjectRef<String>, isChangingPass: Ref.BooleanRef, step: Ref.IntRef, passAux: Ref.ObjectRef<String>, view: View) {
        handlePinDigit(pass, isChangingPass, step, passAux, 9)
    }

    private var cal1: CalendarAdapter? = null

    private var adapTips: TipAdapter? = null
    private var btns: ArrayList<ImageButton>? = null
    private var currX = 0

    private var floatCounter = 5f

    private val todayachievements = ArrayList<Achievement>()
    private val alldays = ArrayList<Achievement>()

    /**
     * Stores an empty PIN, which both PIN flows treat as no PIN: showPinPrompt returns at once and
     * the overlay asks for a new PIN to be chosen.
     */
    private fun onRemovePinClick(fr: MenuFragment, button: View) {
        (activity as MainActivity).putStringPref("PIN", "")
        requireView().findViewById<RelativeLayout>(w5.ResourceIds.pinLayout).visibility =
            View.GONE
        (activity as MainActivity).showMessageDialog(getString(R.string.pinrem))
    }

    /**
     * Clears the entry and the dots and sets the change flag, so the next four digits go to the
     * confirm path instead of being checked against the stored PIN. It then shows the keypad under
     * the choose-PIN title; the confirm step box is left as it is.
     */
    private fun onChangePinClick(
        fr: MenuFragment,
        pin: Ref.ObjectRef<String>,
        change: Ref.BooleanRef,
        v: View,
    ) {
        fr.requireView().findViewById<ImageView>(w5.ResourceIds.pinDot1)
            .setImageResource(R.drawable.circle)
        fr.requireView().findViewById<ImageView>(w5.ResourceIds.pinDot2)
            .setImageResource(R.drawable.circle)
        fr.requireView().findViewById<ImageView>(w5.ResourceIds.pinDot3)
            .setImageResource(R.drawable.circle)
        fr.requireView().findViewById<ImageView>(w5.ResourceIds.pinDot4)
            .setImageResource(R.drawable.circle)
        pin.element = ""
        change.element = true
        fr.requireView().findViewById<TextView>(w5.ResourceIds.pinTitle)
            .text = fr.getString(R.string.escogepin)
        fr.requireView().findViewById<TextView>(w5.ResourceIds.pinHint)
            .visibility = View.VISIBLE
        fr.requireView().findViewById<LinearLayout>(w5.ResourceIds.pinKeypad)
            .visibility = View.VISIBLE
        fr.requireView().findViewById<LinearLayout>(w5.ResourceIds.pinOptions)
            .visibility = View.GONE
    }

    /**
     * Sets a PIN from two entries. With counter at 0 the entry moves to pre, the dots are emptied
     * and the title asks for confirmation. On a later press the new entry is compared with pre: a
     * match closes the layout, shows a confirmation and stores the PIN, and a mismatch closes it
     * with an error and stores nothing. For example, 1234 then 1234 stores 1234, while 1234 then
     * 4321 stores nothing.
     */
    private fun onConfirmPinClick(
        counter: Ref.IntRef,
        pre: Ref.ObjectRef<String>,
        pin: Ref.ObjectRef<String>,
        fr: MenuFragment,
        v: View,
    ) {
        if (counter.element == 0) {
            // First entry: keep it and ask for the PIN again
            pre.element = pin.element
            pin.element = ""
            fr.requireView().findViewById<ImageView>(w5.ResourceIds.pinDot1)
                .setImageResource(R.drawable.circle)
            fr.requireView().findViewById<ImageView>(w5.ResourceIds.pinDot2)
                .setImageResource(R.drawable.circle)
            fr.requireView().findViewById<ImageView>(w5.ResourceIds.pinDot3)
                .setImageResource(R.drawable.circle)
            fr.requireView().findViewById<ImageView>(w5.ResourceIds.pinDot4)
                .setImageResource(R.drawable.circle)
            fr.requireView().findViewById<TextView>(w5.ResourceIds.pinTitle)
                .text = fr.getString(R.string.confirmpin)
            counter.element++
        } else {
            // The step is not reset after either outcome; onShowPinOverlay creates a new box on
            // the next opening.
            if (pre.element == pin.element) {
                fr.requireView().findViewById<RelativeLayout>(w5.ResourceIds.pinLayout)
                    .startAnimation(
                        AnimationUtils.loadAnimation(
                            fr.requireContext(),
                            R.anim.fadeout
                        )
                    )
                fr.requireView().findViewById<RelativeLayout>(w5.ResourceIds.pinLayout).visibility =
                    View.GONE
                (fr.activity as MainActivity).showMessageDialog(fr.getString(R.string.configcorr))
                val ma = fr.activity as MainActivity
                // The value stored is the first entry, which at this point equals the second.
                ma.putStringPref("PIN", pre.element)
            } else {
                fr.requireView().findViewById<RelativeLayout>(w5.ResourceIds.pinLayout)
                    .startAnimation(
                        AnimationUtils.loadAnimation(
                            fr.requireContext(),
                            R.anim.fadeout
                        )
                    )
                fr.requireView().findViewById<RelativeLayout>(w5.ResourceIds.pinLayout).visibility =
                    View.GONE
                (fr.activity as MainActivity).showMessageDialog(fr.getString(R.string.incorrectpin))
            }
        }
    }

    private fun loadLifeApps() {
        // An empty lifeAppsResponse means nothing has been fetched yet, so a background load starts.
        // Meanwhile the stored copy is shown.
        if (MainActivity.lifeAppsResponse == "") {
            Thread {
                fetchLifeApps(this)
            }.start()
        }
        // Use the cached response when there is one, otherwise the activity's stored copy
        val strJson: String?
        if (MainActivity.lifeAppsResponse != "" && MainActivity.lifeAppsResponse != "error") {
            // The "error" marker set by onLifeAppsLoaded counts as no response here, while the
            // first check treats it as present. So after a failed parse no new fetch starts and
            // the activity's stored copy is used.
            strJson = MainActivity.lifeAppsResponse
        } else {
            strJson = (activity as MainActivity).getAppsJson()
        }
        // The fallback from getAppsJson is read with !!.
        loadApps(strJson!!)
    }

    /**
     * Runs on the background thread started by loadLifeApps. It posts the default locale's
     * language as "lang". Only when send() returns true and isSuccessful() holds does it hand the
     * request to onLifeAppsLoaded on the UI thread, because views may only be changed there.
     * Otherwise lifeAppsResponse is left unchanged.
     */
    private fun fetchLifeApps(fr: MenuFragment) {
        val postData =
            k4.HttpRequest(
                "https://lifeapps.example/wicca/getLifeApps.php",
                "POST",
                arrayOf("lang"),
                arrayOf(Locale.getDefault().language)
            )
        val responded = postData.send()
        if (responded && postData.isSuccessful()) {
            fr.requireActivity().runOnUiThread {
                onLifeAppsLoaded(
                    postData,
                    fr
                )
            }
        }
    }

    private fun onLifeAppsLoaded(postData: k4.HttpRequest, fr: MenuFragment) {
        val jsStr = postData.responseBody()
        // The body is cached only after loadApps has parsed it, and any exception stores "error"
        // instead, so a body that fails to parse is never cached.
        try {
            fr.loadApps(jsStr)
            MainActivity.lifeAppsResponse = jsStr
        } catch (e: Exception) {
            MainActivity.lifeAppsResponse = "error"
        }

    }

    /**
     * Copies the loaded start time into startMillis and makes one Calendar at the first day of the
     * current month. That Calendar is shared with the previous-month and next-month listeners, so
     * each press moves from the month last shown.
     */
    private fun setupCalendar() {
        startMillis = dayState.startTime!!
        val cal: Calendar = Calendar.getInstance()
        cal.time = Date()
        // Day 1 keeps month arithmetic and the first weekday right. From day 31, moving to
        // February would give 31 February, which a lenient Calendar turns into early March.
        cal[Calendar.DAY_OF_MONTH] = 1

        (activity as MainActivity).addAnimToBtn(
            requireView().findViewById<ImageView>(
                w5.ResourceIds.prevMonthButton
            )
        )
        (activity as MainActivity).addAnimToBtn(requireView().findViewById<ImageView>(w5.ResourceIds.nextMonthButton))
        (activity as MainActivity).addAnimToBtn(requireView().findViewById<LinearLayout>(w5.ResourceIds.calendarButton))
        requireView().findViewById<ImageView>(w5.ResourceIds.prevMonthButton).setOnClickListener {
            onPrevMonthClick(
                cal,
                this,
                it
            )
        }
        requireView().findViewById<ImageView>(w5.ResourceIds.nextMonthButton).setOnClickListener {
            onNextMonthClick(
                cal,
                this,
                it
            )
        }
        showMonth(this, cal)
        requireView().findViewById<LinearLayout>(w5.ResourceIds.calendarButton).setOnClickListener {
            onCalendarButtonClick(
                this,
                it
            )
        }

    }

    private fun onPrevMonthClick(
        cal: Calendar,
        f: MenuFragment,
        it: View,
    ) {
        // A lenient Calendar turns month -1 into December of the previous year.
        cal.set(Calendar.MONTH, cal[Calendar.MONTH] - 1)
        return showMonth(f, cal)
    }

    /**
     * Averages the progress of the health milestones, each capped at 100 %, and counts the
     * finished ones. With 48 hours elapsed and two milestones of 24 and 96 hours, the parts are
     * 100 and 50, so the text shows 75.00%, the completed bar 50 and the count 1/2.
     */
    private fun updateProgress(regs: ArrayList<ProgressEntry>, timepassed: Long) {
        var maxSum = 0f
        var maxCount = 0
        for (asd in regs.indices) {
            val result: Float

            // Seconds become hours, then a percentage of this milestone's hours.
            val percentout: Float = timepassed.toFloat() / 3600 * 100 / regs[asd].hours

            // Each entry contributes at most 100 %
            result = (if (percentout > 100) {
                100f
            } else {
                percentout
            })

            maxSum += result
            maxCount += if (result >= 100) {
                1
            } else {
                0
            }
        }
        // maxSum*100/(size*100) is the plain mean of the capped values. The list must not be
        // empty, because the completed bar divides by regs.size as an Int; refreshDashboard always
        // passes 21 entries.
        val percent = (maxSum * 100 / (regs.size * 100f))
        requireView().findViewById<TextView>(w5.ResourceIds.percentText).text =
            (if (percent < 100) {
                formatTwoDecimals(percent)
            } else {
                "100"
            }) + "%"

        // toInt truncates, so 99.99 % draws 99 on the bar.
        requireView().findViewById<ProgressBar>(w5.ResourceIds.percentProgress).progress = percent.toInt()
        requireView().findViewById<ProgressBar>(w5.ResourceIds.completedProgress).progress =
            (maxCount * 100) / regs.size

        requireView().findViewById<TextView>(w5.ResourceIds.completedCountText).text =
            "${maxCount}/${regs.size}";
        requireView().findViewById<TextView>(w5.ResourceIds.percentTextSecondary).text = (if (percent < 100) {
            formatTwoDecimals(percent)
        } else {
            "100"
        }) + "%"
    }

    private fun onNextMonthClick(
        cal: Calendar,
        f: MenuFragment,
        it: View,
    ) {
        // A lenient Calendar turns month 12 into January of the next year.
        cal.set(Calendar.MONTH, cal[Calendar.MONTH] + 1)
        return showMonth(f, cal)
    }

    private fun onCalendarButtonClick(f: MenuFragment, it: View) {
        // Opens the relapse panel for the currently cached day.
        f.showSelectedDate()
    }

    private fun setupChristmas() {
        // Both views are hidden first, so outside the date range they stay hidden.
        requireView().findViewById<RelativeLayout>(w5.ResourceIds.christmasLayout).visibility = View.GONE
        requireView().findViewById<ImageView>(w5.ResourceIds.christmasLights).visibility = View.GONE
        val today = Calendar.getInstance()
        // Calendar.MONTH is zero-based, so adding 1 gives 12 for December.
        val mon = today[Calendar.MONTH] + 1
        val day = today[Calendar.DAY_OF_MONTH]
        // Christmas lights from December 8th on
        if (mon == 12 && day > 7) {
            val animation = AnimationUtils.loadAnimation(context, R.anim.christmaslights)
            requireView().findViewById<ImageView>(w5.ResourceIds.christmasLights).startAnimation(animation)
            requireView().findViewById<RelativeLayout>(w5.ResourceIds.christmasLayout).visibility = View.VISIBLE
            requireView().findViewById<ImageView>(w5.ResourceIds.christmasLights).visibility = View.VISIBLE
        }
    }

    /**
     * Builds the grid for the month in cal: blank cells so that day 1 falls in its Monday-first
     * column, one CalendarDay per day with today flagged, all bound to a seven-column grid. It
     * also reassigns onResult, and the new CalendarAdapter receives that callback with the
     * profile's relapses, so each month change rebuilds both.
     */
    private fun showMonth(e: MenuFragment, cal: Calendar) {
        // cal must be on day 1, as setupCalendar leaves it, because the weekday of the first
        // column is read from it.
        val daysInMonth: Int = cal.getActualMaximum(Calendar.DAY_OF_MONTH)
        val daysCalendardays: ArrayList<CalendarDay> = ArrayList<CalendarDay>()

        // Empty cells before the first day, weeks starting on Monday
        var startday = cal.get(Calendar.DAY_OF_WEEK) - 1
        // DAY_OF_WEEK runs from Sunday = 1 to Saturday = 7, so minus one gives Monday = 1 through
        // Saturday = 6 and Sunday = 0, which becomes 7. The loop adds startday - 1 blank cells
        // with dayText "-1": 2 for a month that starts on Wednesday, 6 for Sunday, none for
        // Monday.
        if (startday == 0) startday = 7
        for (i in 1..<startday) {
            daysCalendardays.add(
                CalendarDay(
                    "-1", 1
                )
            )
        }

        val now: Calendar = Calendar.getInstance()
        now.time = Date()

        val monthdays = ArrayList<CalendarDay>()

        // Days are built from the last one down and reversed afterwards, so the grid runs from 1
        // to daysInMonth. Today is flagged only when month, year and day all match the current
        // date.
        for (i in daysInMonth - 1 downTo 0) {
            var todaydate = false
            if (cal[Calendar.MONTH] == now[Calendar.MONTH] && cal[Calendar.YEAR] == now[Calendar.YEAR] && i + 1 == now[Calendar.DAY_OF_MONTH]
            ) {
                todaydate = true
            }
            monthdays.add(
                CalendarDay(
                    (i + 1).toString(),
                    cal[Calendar.MONTH],
                    cal[Calendar.YEAR],
                    todaydate
                )
            )
        }
        monthdays.reverse()
        daysCalendardays.addAll(monthdays)
        // "MMMM" gives the full month name in the default locale, capitalised, with the year on a
        // second line.
        e.requireView().findViewById<TextView>(w5.ResourceIds.monthTitle)
            .text =
            SimpleDateFormat("MMMM").format(cal.time)
                .capitalize() +
                    "\n" + cal[Calendar.YEAR]

        e.requireView().findViewById<RecyclerView>(w5.ResourceIds.calendarRecycler)
            .setHasFixedSize(false)
        e.requireView().findViewById<RecyclerView>(
            w5.ResourceIds.calendarRecycler
        ).layoutManager = GridLayoutManager(e.context, 7)
        // The callback shows the day in the default date style, fills or hides the entries list,
        // stores the day and its records in the companion, and notifies the calendar adapter.
        e.onResult = { it, cd ->
            val cFecha =
                DateFormat.getDateInstance(
                    DateFormat.DEFAULT,
                    Locale(
                        Locale.getDefault().language.toLowerCase(),
                        Locale.getDefault().country
                    )
                )

            val cal =
                Calendar.getInstance()
            cal.set(Calendar.DAY_OF_MONTH, cd.dayText.toInt())
            cal.set(
                Calendar.MONTH,
                cd.month
            )
            cal.set(Calendar.YEAR, cd.year)
            val fecha: String = cFecha.format(cal.time)
            e.requireView().findViewById<TextView>(w5.ResourceIds.selectedDateText).text = fecha
            e.requireView().findViewById<RelativeLayout>(w5.ResourceIds.dayDetailLayout)
                .startAnimation(
                    AnimationUtils.loadAnimation(e.requireContext(), R.anim.popin)
                )
            if (it.isNotEmpty()) {
                e.requireView().findViewById<TextView>(w5.ResourceIds.noEntriesText).visibility =
                    View.GONE
                e.requireView().findViewById<RecyclerView>(w5.ResourceIds.dayEntriesRecycler).visibility =
                    View.VISIBLE
                e.requireView().findViewById<RecyclerView>(w5.ResourceIds.dayEntriesRecycler).setHasFixedSize(
                    false
                )

                e.requireView().findViewById<RecyclerView>(w5.ResourceIds.dayEntriesRecycler).layoutManager =
                    LinearLayoutManager(e.context)
                // Each entry adapter gets a listener that reruns showSelectedDayRecords, which
                // filters the profile again and calls this callback.
                val listener = { e.showSelectedDayRecords() }
                val adapNew = if (e.context != null) {
                    EntryAdapter(
                        e.requireContext(), it,
                        listener
                    )
                } else {
                    null
                }
                e.requireView().findViewById<RecyclerView>(w5.ResourceIds.dayEntriesRecycler).adapter =
                    adapNew
                adapNew?.notifyDataSetChanged()

            } else {
                e.requireView().findViewById<TextView>(w5.ResourceIds.noEntriesText).visibility =
                    View.VISIBLE
                e.requireView().findViewById<RecyclerView>(w5.ResourceIds.dayEntriesRecycler).visibility =
                    View.GONE
            }
            MenuFragment.cachedDay = cd
            MenuFragment.selectedEntries = it
            e.calendarAdapter?.notifyDataSetChanged()

        }
        // onResult was assigned just above, so the adapter gets the new callback.
        e.calendarAdapter = e.context?.let {
            CalendarAdapter(
                it, (e.activity as MainActivity),
                daysCalendardays,
                e.dayState.relapses,
                e.onResult
            )
        }

        e.requireView().findViewById<RecyclerView>(
            w5.ResourceIds.calendarRecycler
        ).adapter = e.calendarAdapter

        e.calendarAdapter?.notifyDataSetChanged()

    }

    private var currentPage = 1
    private var visibleThreshold = 5
    private var scaleStep = 5f
    private val capabilities = ArrayList<Achievement>()

    /**
     * Reads "saves", fills dayState, and redraws everything that depends on it: lifetime cost
     * figures, calendar, day records, time and money projections, the health list and the
     * per-second counter. Each call cancels pending handler work and posts a new DataLoader with a
     * new seconds box, so the counter restarts from the current time.
     */
    @SuppressLint("SetTextI18n")
    fun refreshDashboard() {
        //TOTAL CICARROS
        var savesArrayJson = "[" + (activity as MainActivity).getPrefString("saves") + "]"
        // The stored value is a bare JSON object, and the brackets make it a one-element array.
        // Each object overwrites dayState, so the last one wins. With an empty value the loop does
        // not run and dayState keeps its earlier fields, which the !! reads below need, so a
        // profile must be saved first.
        var saves = JSONArray(savesArrayJson)
        for(i in 0 until saves.length()) {
            // Numbers are written as quoted strings by saveProfile and by the questionnaire;
            // getLong and getInt convert such strings, while packprice and yearsSmoking are read
            // as text and converted with toFloat.
            val startTime = saves.getJSONObject(i).getLong("startTime")
            val dailyCigars = saves.getJSONObject(i).getInt("dailyCigars")
            val cigarsPerPack = saves.getJSONObject(i).getInt("cigarsPerPack")
            var packPrice = saves.getJSONObject(i).getString("packprice")
            var years = saves.getJSONObject(i).getString("yearsSmoking")
            val currency = saves.getJSONObject(i).getString("currency")
            var goals = saves.getJSONObject(i).getString("goals")
            var recaidas = saves.getJSONObject(i).getString("recaidas")

            dayState.startTime = startTime
            dayState.dailyCigars = dailyCigars
            dayState.cigarsPerPack = cigarsPerPack
            dayState.packPrice = packPrice.toFloat()
            dayState.yearsSmoking = years.toFloat()
            dayState.currency = currency
            dayState.goals = goals

            // recaidas holds the relapse list with quotes written as "(3p)"; an empty value gives
            // an empty list.
            dayState.relapses = parseRelapses(recaidas)

        }
        requireView().findViewById<TextView>(ResourceIds.yearsSmokingText).setText(formatTwoDecimals(dayState.yearsSmoking!!))
        // Lifetime spend is daily cigarettes times days smoked, divided by the pack size, times
        // the pack price. 10 a day for 2 years at 5.0 per pack of 20 gives 10*730/20*5 = 1,825.00.
        requireView().findViewById<TextView>(ResourceIds.moneySpentText).setText(formatTwoDecimals(dayState.dailyCigars!!*(dayState.yearsSmoking!!*365f)/dayState.cigarsPerPack!!*dayState.packPrice!!)+" "+dayState.currency)
        // Each cigarette counts as 11 minutes, and the *60 turns those minutes into the seconds
        // formatDuration takes. For example, 10 a day for 1 year gives 10*365*11*60 = 2,409,000.
        requireView().findViewById<TextView>(ResourceIds.lifeLostText).setText(formatDuration((dayState.dailyCigars!!*(dayState.yearsSmoking!!*365f)*11f*60).toLong()))
        // Same example: 10*730 = 7300 cigarettes, truncated to Int.
        requireView().findViewById<TextView>(ResourceIds.cigarettesSmokedText).setText((dayState.dailyCigars!!*(dayState.yearsSmoking!!*365f)).toInt().toString())

        // setupCalendar must run before showSelectedDayRecords, because it assigns onResult
        // through showMonth and that call needs it.
        setupCalendar()
        val currentCalendar = Calendar.getInstance()
        // Today is used only when no day is selected, so a day picked earlier stays selected
        // across refreshes.
        if(cachedDay == null){
            cachedDay = CalendarDay(
                dayText = currentCalendar[Calendar.DAY_OF_MONTH].toString(),
                month = currentCalendar[Calendar.MONTH],
                year = currentCalendar[Calendar.YEAR],
                isHighlighted = true
            )
        }
        showSelectedDayRecords()
        // Projected time regained at 11 minutes per cigarette, from a week to ten years. At 10 a
        // day a week is 770 minutes, which formatHours shows as 12.83 hours.
        requireView().findViewById<TextView>(ResourceIds.timeWeekText).setText(formatHours(dayState.dailyCigars!!*7f*11f))
        requireView().findViewById<TextView>(ResourceIds.timeMonthText).setText(formatHours(dayState.dailyCigars!!*30f*11f))
        requireView().findViewById<TextView>(ResourceIds.timeHalfYearText).setText(formatHours(dayState.dailyCigars!!*182.5f*11f))
        requireView().findViewById<TextView>(ResourceIds.timeYearText).setText(formatHours(dayState.dailyCigars!!*365f*11f))
        requireView().findViewById<TextView>(ResourceIds.timeFiveYearsText).setText(formatHours(dayState.dailyCigars!!*1825f*11f))
        requireView().findViewById<TextView>(ResourceIds.timeTenYearsText).setText(formatHours(dayState.dailyCigars!!*3650f*11f))
        // Projected money saved: at 10 a day and 5.0 per pack of 20, a week is 10*7/20*5 = 17.50.
        requireView().findViewById<TextView>(ResourceIds.moneyWeekText).setText(formatTwoDecimals(dayState.dailyCigars!!*7f/dayState.cigarsPerPack!!*dayState.packPrice!!)+" "+dayState.currency)
        requireView().findViewById<TextView>(ResourceIds.moneyMonthText).setText(formatTwoDecimals(dayState.dailyCigars!!*30f/dayState.cigarsPerPack!!*dayState.packPrice!!)+" "+dayState.currency)
        requireView().findViewById<TextView>(ResourceIds.moneyHalfYearText).setText(formatTwoDecimals(dayState.dailyCigars!!*182.5f/dayState.cigarsPerPack!!*dayState.packPrice!!)+" "+dayState.currency)
        requireView().findViewById<TextView>(ResourceIds.moneyYearText).setText(formatTwoDecimals(dayState.dailyCigars!!*365f/dayState.cigarsPerPack!!*dayState.packPrice!!)+" "+dayState.currency)
        requireView().findViewById<TextView>(ResourceIds.moneyFiveYearsText).setText(formatTwoDecimals(dayState.dailyCigars!!*1825f/dayState.cigarsPerPack!!*dayState.packPrice!!)+" "+dayState.currency)
        requireView().findViewById<TextView>(ResourceIds.moneyTenYearsText).setText(formatTwoDecimals(dayState.dailyCigars!!*3650f/dayState.cigarsPerPack!!*dayState.packPrice!!)+" "+dayState.currency)

        //Mejoras Salud
        val entries = arrayListOf<ProgressEntry>()
        // Health milestones with their hours: 1, 12, 24, 48, 72 and 96, then weeks written as
        // n*7*24, so 2*7*24 = 336 hours.
        entries.add(ProgressEntry(getString(R.string.healthtit1), getString(R.string.healthexpl1),R.drawable.presion, 1 ))
        entries.add(ProgressEntry(getString(R.string.healthtit2), getString(R.string.healthexpl2),R.drawable.oxygen, 12))
        entries.add(ProgressEntry(getString(R.string.healthtit3), getString(R.string.healthexpl3),R.drawable.subita, 24))
        entries.add(ProgressEntry(getString(R.string.healthtit4), getString(R.string.healthexpl4),R.drawable.nose, 48))
        entries.add(ProgressEntry(getString(R.string.healthtit5), getString(R.string.healthexpl5),R.drawable.pulmon, 72))
        entries.add(ProgressEntry(getString(R.string.healthtit6), getString(R.string.healthexpl6),R.drawable.nicotine, 96))
        entries.add(ProgressEntry(getString(R.string.healthtit7), getString(R.string.healthexpl7),R.drawable.fisica, 2*7*24))
        entries.add(ProgressEntry(getString(R.string.healthtit8), getString(R.string.healthexpl8),R.drawable.sperm, 2*7*24))
        entries.add(ProgressEntry(getString(R.string.healthtit9), getString(R.string.healthexpl9),R.drawable.sun, 3*7*24))
        entries.add(ProgressEntry(getString(R.string.healthtit10), getString(R.string.healthexpl10),R.drawable.hair, 3*7*24))
        entries.add(ProgressEntry(getString(R.string.healthtit11), getString(R.string.healthexpl11),R.drawable.skin, 4*7*24))
        entries.add(ProgressEntry(getString(R.string.healthtit12), getString(R.string.healthexpl12),R.drawable.brain, 4*7*24))
        entries.add(ProgressEntry(getString(R.string.healthtit13), getString(R.string.healthexpl13),R.drawable.insulina, 8*7*24))
        entries.add(ProgressEntry(getString(R.string.healthtit14), getString(R.string.healthexpl14),R.drawable.forma, 12*7*24))
        entries.add(ProgressEntry(getString(R.string.healthtit15), getString(R.string.healthexpl15),R.drawable.pulmon, 24*7*24))
        entries.add(ProgressEntry(getString(R.string.healthtit16), getString(R.string.healthexpl16),R.drawable.mental, 36*7*24))
        entries.add(ProgressEntry(getString(R.string.healthtit17), getString(R.string.healthexpl17),R.drawable.tooth, 36*7*24))
        entries.add(ProgressEntry(getString(R.string.healthtit18), getString(R.string.healthexpl18),R.drawable.derrame, 240*7*24))
        entries.add(ProgressEntry(getString(R.string.healthtit19), getString(R.string.healthexpl19),R.drawable.cancesofago, 240*7*24))
        entries.add(ProgressEntry(getString(R.string.healthtit20), getString(R.string.healthexpl20),R.drawable.cancerpulm, 480*7*24))
        entries.add(ProgressEntry(getString(R.string.healthtit21), getString(R.string.healthexpl21),R.drawable.heartdis, 720*7*24))

        /*Load recaidas */
        // The count starts at the latest relapse, or at the quit date when there is none
        val effectiveStart = if(!dayState.relapses.isNullOrEmpty()) {
            // Sorted by time, so the last element is the latest relapse even if the list was
            // stored out of order.
            dayState.relapses!!.sortedBy { it.time }[dayState.relapses!!.size-1].time
        }else dayState.startTime!!
        val secondsDiff = Ref.LongRef()
        // Whole seconds since that instant; the integer division drops the milliseconds.
        secondsDiff.element = (System.currentTimeMillis()- effectiveStart)/1000

        val healthList = requireView().findViewById<RecyclerView>(ResourceIds.healthRecyclerView)
        healthList.setHasFixedSize(false)
        healthList.layoutManager = LinearLayoutManager(context)
        // The health list adapter gets the seconds value at this moment.
        logAdapter = if (context != null) LogAdapter(requireContext(), entries, secondsDiff.element) else null
        healthList.adapter = logAdapter
        logAdapter?.notifyDataSetChanged()

        val fadeIn = AnimationUtils.loadAnimation(requireContext(), R.anim.fadein)
        val zoomIn = AnimationUtils.loadAnimation(requireContext(), R.anim.zoom_in)

        (activity as MainActivity).addAnimToBtn(requireView().findViewById<LinearLayout>(ResourceIds.secondIntroButton))

        (activity as MainActivity).addAnimToBtn(requireView().findViewById<LinearLayout>(ResourceIds.introButton))

        // Both buttons share these animation objects, and the seconds button shares the box that
        // the ticker advances.
        requireView().findViewById<LinearLayout>(ResourceIds.introButton).setOnClickListener{v -> showSecondsOverlay(fadeIn, zoomIn, secondsDiff, v)}
        requireView().findViewById<LinearLayout>(ResourceIds.secondIntroButton).setOnClickListener { v-> showDetailsOverlay(fadeIn, zoomIn, v) }

        val days = Ref.IntRef()
        // Removes every pending post on this handler, including a running DataLoader, before the
        // new one starts, so repeated refreshes do not leave two tickers running.
        handler.removeCallbacksAndMessages(null)
        // Posted with no delay, so the counters are drawn on the next pass of the message loop;
        // days receives formatElapsed's day count on each tick.
        handler.postDelayed(DataLoader(secondsDiff, this@MenuFragment, entries, days), 0)

    }

    /**
     * Vibrates for vibTime milliseconds: from API 26 as a one-shot VibrationEffect at default
     * amplitude, before that through vibrate(long). It is a Fragment extension declared inside
     * this class, so only this class's members can call it.
     */
    fun Fragment.vibrate(vibTime:Long){
        val v = context?.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
        if (Build.VERSION.SDK_INT >= 26) {
            v.vibrate(VibrationEffect.createOneShot(vibTime, VibrationEffect.DEFAULT_AMPLITUDE))
        } else {
            v.vibrate(vibTime)
        }
    }

    /**
     * Splits seconds into days and the leftover hours, minutes and seconds, writes them to the
     * four counter views with minutes and seconds padded to two digits, and returns the days.
     * 90061 seconds shows 1, 1, "01" and "01" and returns 1.
     */
    @SuppressLint("SetTextI18n")
    fun formatElapsed(seconds: Long): Int {
        val d = TimeUnit.SECONDS.toDays(seconds).toInt()
        // Total hours minus whole days in hours: 90061 seconds is 25 hours in total, minus 24,
        // leaving 1.
        val h = TimeUnit.SECONDS.toHours(seconds) - TimeUnit.DAYS.toHours(d.toLong())
        // Total minutes minus whole hours in minutes leaves 0 to 59; the seconds line does the
        // same one unit down.
        val min = (TimeUnit.SECONDS.toMinutes(seconds) - TimeUnit.HOURS.toMinutes(TimeUnit.SECONDS.toHours(seconds)))
        val sec = (TimeUnit.SECONDS.toSeconds(seconds) - TimeUnit.MINUTES.toSeconds(TimeUnit.SECONDS.toMinutes(seconds)))

        requireView().findViewById<TextView>(ResourceIds.daysText).setText(d.toString())
        requireView().findViewById<TextView>(ResourceIds.hoursText).setText(h.toString())
        requireView().findViewById<TextView>(ResourceIds.minutesText).setText(if (min < 10) "0$min" else "$min")
        requireView().findViewById<TextView>(ResourceIds.secondsText).setText(if (sec < 10) "0$sec" else "$sec")

        return d
    }

    /**
     * Resets the stored achievement ("logro") and notification ("noti") progress values
     * to -1 through [MainActivity.storeFloatPref].
     *
     * Each "logro" key has a matching "noti" key with the same suffix, and both lists cover the same
     * suffixes, so the two families stay paired after a reset. A key added to one list needs its twin
     * added to the other, or that achievement and its notification value will disagree after a reset.
     * The suffixed keys such as "logro26a" through "logro26f" or "logro30eee" are separate entries,
     * not variants covered by their numeric base, so each one is written on its own. Order does not
     * matter: every call writes the same value to a distinct key, and no call reads a value written
     * earlier. The method needs the fragment to be attached to a MainActivity. A detached fragment has
     * a null activity, and a different host activity fails the cast, so either case throws on the
     * first call before any key is reset. If a later call throws, the keys already written stay at -1
     * and the rest keep their old values, so a reset can stop partway. Calling it twice in a row
     * leaves the same result as calling it once.
     */
    fun resetAchievements() {
        (activity as MainActivity).storeFloatPref("logro39", -1f)
        (activity as MainActivity).storeFloatPref("logro38", -1f)
        (activity as MainActivity).storeFloatPref("logro37", -1f)
        (activity as MainActivity).storeFloatPref("logro37dfd", -1f)
        (activity as MainActivity).storeFloatPref("logro36", -1f)
        (activity as MainActivity).storeFloatPref("logro36rnd", -1f)
        (activity as MainActivity).storeFloatPref("logro35", -1f)
        (activity as MainActivity).storeFloatPref("logro34", -1f)
        (activity as MainActivity).storeFloatPref("logro33", -1f)
        (activity as MainActivity).storeFloatPref("logro32", -1f)
        (activity as MainActivity).storeFloatPref("logro31", -1f)
        (activity as MainActivity).storeFloatPref("logro30", -1f)
        (activity as MainActivity).storeFloatPref("logro30eee", -1f)
        (activity as MainActivity).storeFloatPref("logro30uuu", -1f)
        (activity as MainActivity).storeFloatPref("logro29", -1f)
        (activity as MainActivity).storeFloatPref("logro28", -1f)
        (activity as MainActivity).storeFloatPref("logro27", -1f)
        (activity as MainActivity).storeFloatPref("logro26", -1f)
        (activity as MainActivity).storeFloatPref("logro26a", -1f)
        (activity as MainActivity).storeFloatPref("logro26b", -1f)
        (activity as MainActivity).storeFloatPref("logro26c", -1f)
        (activity as MainActivity).storeFloatPref("logro26d", -1f)
        (activity as MainActivity).storeFloatPref("logro26e", -1f)
        (activity as MainActivity).storeFloatPref("logro26f", -1f)
        (activity as MainActivity).storeFloatPref("logro25", -1f)
        (activity as MainActivity).storeFloatPref("logro24", -1f)
        (activity as MainActivity).storeFloatPref("logro23", -1f)
        (activity as MainActivity).storeFloatPref("logro22", -1f)
        (activity as MainActivity).storeFloatPref("logro22hgm", -1f)
        (activity as MainActivity).storeFloatPref("logro23sdfg", -1f)
        (activity as MainActivity).storeFloatPref("logro24sdfg", -1f)
        (activity as MainActivity).storeFloatPref("logro25sdfg", -1f)
        (activity as MainActivity).storeFloatPref("logro21", -1f)
        (activity as MainActivity).storeFloatPref("logro20", -1f)
        (activity as MainActivity).storeFloatPref("logro19", -1f)
        (activity as MainActivity).storeFloatPref("logro18", -1f)
        (activity as MainActivity).storeFloatPref("logro17", -1f)
        (activity as MainActivity).storeFloatPref("logro16", -1f)
        (activity as MainActivity).storeFloatPref("logro15", -1f)
        (activity as MainActivity).storeFloatPref("logro14", -1f)
        (activity as MainActivity).storeFloatPref("logro13", -1f)
        (activity as MainActivity).storeFloatPref("logro12", -1f)
        (activity as MainActivity).storeFloatPref("logro11", -1f)
        (activity as MainActivity).storeFloatPref("logro10", -1f)
        (activity as MainActivity).storeFloatPref("logro9", -1f)
        (activity as MainActivity).storeFloatPref("logro8", -1f)
        (activity as MainActivity).storeFloatPref("logro7", -1f)
        (activity as MainActivity).storeFloatPref("logro6", -1f)
        (activity as MainActivity).storeFloatPref("logro5", -1f)
        (activity as MainActivity).storeFloatPref("logro4", -1f)
        (activity as MainActivity).storeFloatPref("logro3", -1f)
        (activity as MainActivity).storeFloatPref("logro2", -1f)
        (activity as MainActivity).storeFloatPref("logro1", -1f)

        (activity as MainActivity).storeFloatPref("noti39", -1f)
        (activity as MainActivity).storeFloatPref("noti38", -1f)
        (activity as MainActivity).storeFloatPref("noti37", -1f)
        (activity as MainActivity).storeFloatPref("noti37dfd", -1f)
        (activity as MainActivity).storeFloatPref("noti36", -1f)
        (activity as MainActivity).storeFloatPref("noti36rnd", -1f)
        (activity as MainActivity).storeFloatPref("noti35", -1f)
        (activity as MainActivity).storeFloatPref("noti34", -1f)
        (activity as MainActivity).storeFloatPref("noti33", -1f)
        (activity as MainActivity).storeFloatPref("noti32", -1f)
        (activity as MainActivity).storeFloatPref("noti31", -1f)
        (activity as MainActivity).storeFloatPref("noti30", -1f)
        (activity as MainActivity).storeFloatPref("noti30eee", -1f)
        (activity as MainActivity).storeFloatPref("noti30uuu", -1f)
        (activity as MainActivity).storeFloatPref("noti29", -1f)
        (activity as MainActivity).storeFloatPref("noti28", -1f)
        (activity as MainActivity).storeFloatPref("noti27", -1f)
        (activity as MainActivity).storeFloatPref("noti26", -1f)
        (activity as MainActivity).storeFloatPref("noti26a", -1f)
        (activity as MainActivity).storeFloatPref("noti26b", -1f)
        (activity as MainActivity).storeFloatPref("noti26c", -1f)
        (activity as MainActivity).storeFloatPref("noti26d", -1f)
        (activity as MainActivity).storeFloatPref("noti26e", -1f)
        (activity as MainActivity).storeFloatPref("noti26f", -1f)
        (activity as MainActivity).storeFloatPref("noti25", -1f)
        (activity as MainActivity).storeFloatPref("noti24", -1f)
        (activity as MainActivity).storeFloatPref("noti23", -1f)
        (activity as MainActivity).storeFloatPref("noti22", -1f)
        (activity as MainActivity).storeFloatPref("noti22hgm", -1f)
        (activity as MainActivity).storeFloatPref("noti23sdfg", -1f)
        (activity as MainActivity).storeFloatPref("noti24sdfg", -1f)
        (activity as MainActivity).storeFloatPref("noti25sdfg", -1f)
        (activity as MainActivity).storeFloatPref("noti21", -1f)
        (activity as MainActivity).storeFloatPref("noti20", -1f)
        (activity as MainActivity).storeFloatPref("noti19", -1f)
        (activity as MainActivity).storeFloatPref("noti18", -1f)
        (activity as MainActivity).storeFloatPref("noti17", -1f)
        (activity as MainActivity).storeFloatPref("noti16", -1f)
        (activity as MainActivity).storeFloatPref("noti15", -1f)
        (activity as MainActivity).storeFloatPref("noti14", -1f)
        (activity as MainActivity).storeFloatPref("noti13", -1f)
        (activity as MainActivity).storeFloatPref("noti12", -1f)
        (activity as MainActivity).storeFloatPref("noti11", -1f)
        (activity as MainActivity).storeFloatPref("noti10", -1f)
        (activity as MainActivity).storeFloatPref("noti9", -1f)
        (activity as MainActivity).storeFloatPref("noti8", -1f)
        (activity as MainActivity).storeFloatPref("noti7", -1f)
        (activity as MainActivity).storeFloatPref("noti6", -1f)
        (activity as MainActivity).storeFloatPref("noti5", -1f)
        (activity as MainActivity).storeFloatPref("noti4", -1f)
        (activity as MainActivity).storeFloatPref("noti3", -1f)
        (activity as MainActivity).storeFloatPref("noti2", -1f)
        (activity as MainActivity).storeFloatPref("noti1", -1f)
    }

    var elapsedSeconds = 0L
    var dailyCigars = 1

    var columns = 5
    /**
     * The loaded profile. refreshDashboard fills it from "saves" and onConfirmRecord adds relapses
     * to its list; many readers use !! on its fields, so they must run after a refresh.
     */
    var dayState = SmokingProfile(null, null, null, null, null)
    /**
     * Carries the per-second DataLoader posts; the no-argument constructor ties it to the looper
     * of the thread that creates the fragment.
     */
    private val handler = Handler()

    lateinit var openDay: (ArrayList<Relapse>, CalendarDay) -> Unit

    fun saveProfile(item: SmokingProfile) {
        var allRelapses = ""
        // Quotes inside each relapse are written as the "(3p)" marker because the whole list is
        // stored as the string value of "recaidas"; parseRelapses turns the markers back into
        // quotes. An empty list gives an empty string. Backslashes and quotes typed in a note are
        // escaped twice, once for the record and once for the list inside it.
        val escape = { s: String -> s.replace("\\", "\\\\").replace("\"", "\\\"") }
        // Relapses are joined with commas and none follows the last. One relapse with id re1, note
        // hi, time 1000 and count 2 becomes
        // {(3p)id(3p):(3p)re1(3p),(3p)comment(3p):(3p)hi(3p),(3p)time(3p):(3p)1000(3p),(3p)cantidad(3p):(3p)2(3p)}.
        for (i in item.relapses!!.indices) allRelapses += "{(3p)id(3p):(3p)${item.relapses!![i].id}(3p),(3p)comment(3p):(3p)${escape(escape(item.relapses!![i].comment))}(3p),(3p)time(3p):(3p)${item.relapses!![i].time}(3p),(3p)cantidad(3p):(3p)${item.relapses!![i].amount}(3p)}${if (i == item.relapses!!.size - 1) "" else ","}"
        // Uses the same keys that refreshDashboard reads, quotes every value including the
        // numbers, and writes goals as empty. The result replaces the whole "saves" value.
        allRelapses = """{"startTime":"${item.startTime}","dailyCigars":"${item.dailyCigars}", "cigarsPerPack": "${item.cigarsPerPack}","packprice":"${item.packPrice}","yearsSmoking":"${item.yearsSmoking}","currency":"${escape(item.currency!!)}","goals":"","recaidas":"$allRelapses"}"""
        (activity as MainActivity).putStringPref("saves", allRelapses)
    }

    /**
     * Splits seconds into days and the leftover hours, minutes and seconds as "Nd Nh Nm Ns".
     * 2,409,000 seconds gives "27d 21h 10m 0s": 27 days are 2,332,800 seconds, and the remaining
     * 76,200 are 21 hours and 10 minutes.
     */
    fun formatDuration(seconds: Long): String {
        val d = TimeUnit.SECONDS.toDays(seconds).toInt()
        val h = TimeUnit.SECONDS.toHours(seconds) - (d * 24)
        val m = TimeUnit.SECONDS.toMinutes(seconds) - TimeUnit.SECONDS
                .toHours(seconds) * 60
        val s = TimeUnit.SECONDS.toSeconds(seconds) - TimeUnit.SECONDS
                .toMinutes(seconds) * 60
        return "${d}d ${h}h ${m}m ${s}s"
    }

    /**
     * Always two decimals with grouping, using the default locale's separators: 1825f gives
     * "1,825.00" and 0.5f gives "0.50" in an English locale.
     */
    fun formatTwoDecimals(numer: Float): String {
        val formatter = DecimalFormat("#,##0.00")
        return formatter.format(numer.toDouble())
    }

    /**
     * Takes minutes and picks a unit by the size in hours: below 1, below 24, below 8760 (24*365),
     * or more. The day range divides the hours by 24 and the year range by 8760, and each unit
     * text is a string resource with every "8" removed. 770 minutes is 12.83 hours and uses the
     * second unit; 40150 minutes is 669.17 hours and shows as 27.88 with the third.
     */
    fun formatHours(minutes: Float): String {
        val h = minutes / 60
        val unit = when {
            h < 1 -> getString(R.string.timeformat1).replace("8", "")
            h < 24 -> getString(R.string.timeformat2).replace("8", "")
            h < (24 * 365) -> getString(R.string.timeformat3).replace("8", "")
            else -> getString(R.string.timeformat4).replace("8", "")
        }
        val value = when {
            h < 1 -> formatTwoDecimals(h * 100)
            h < 24 -> formatTwoDecimals(h)
            h < 24 * 365 -> formatTwoDecimals(h / 24)
            else -> formatTwoDecimals(h / (24 * 365))
        }
        return "$value $unit"
    }

    /**
     * Reverses saveProfile's relapse text: every "(3p)" becomes a quote and brackets wrap the
     * result into a JSON array, so an empty string gives "[]" and an empty list. time and cantidad
     * are stored as quoted numbers, which getLong converts; a missing key or malformed text makes
     * the parser or a getter throw.
     */
    fun parseRelapses(recaidas: String): ArrayList<Relapse> {
        val results = ArrayList<Relapse>()
        val jsonString = "[${recaidas.replace("(3p)", "\"")}]"
        val jsonArray = JSONArray(jsonString)
        for (i in 0 until jsonArray.length()) {
            val id = jsonArray.getJSONObject(i).getString("id")
            val comment = jsonArray.getJSONObject(i).getString("comment")
            val time = jsonArray.getJSONObject(i).getLong("time")
            val amount = jsonArray.getJSONObject(i).getLong("cantidad")
            results.add(Relapse(id, comment, time, amount))
        }
        return results
    }

    /**
     * Picks the first goal not yet reached — 1, 3, 10, 21, 90, 180, 360, 1800, 3600 or 5400 days,
     * or 18000 beyond that — and shows progress toward it measured from zero, with the goal's
     * label. Two days (172800 s) falls under the 3-day goal: 172800*100/259200 = 66.67%.
     */
    fun updateProgress(currentSeconds: Long) {
        // The Int products, the largest being 86400 * 5400 = 466,560,000, stay within Int range
        // and are compared with the Long seconds.
        if (currentSeconds < 86400) {
            val percent = currentSeconds * 100f / 86400f
            // Values up to 1 draw as 1 and larger ones are truncated, so 66.67 draws 66.
            requireView().findViewById<SemiCircleArcProgressBar>(R.id.progressArc).setPercent(if (percent > 1) percent.toInt() else 1)
            requireView().findViewById<TextView>(R.id.percentText).text = formatTwoDecimals(percent) + "%"
            requireView().findViewById<TextView>(R.id.goalText).text = requireContext().getString(R.string.vad).uppercase(Locale.getDefault())
        } else if (currentSeconds < 86400 * 3) {
            val percent = currentSeconds * 100f / (86400f * 3f)
            requireView().findViewById<SemiCircleArcProgressBar>(R.id.progressArc).setPercent(if (percent > 1) percent.toInt() else 1)
            requireView().findViewById<TextView>(R.id.percentText).text = formatTwoDecimals(percent) + "%"
            requireView().findViewById<TextView>(R.id.goalText).text = requireContext().getString(R.string.df).uppercase(Locale.getDefault())
        } else if (currentSeconds < 86400 * 10) {
            val percent = currentSeconds * 100f / (86400f * 10f)
            requireView().findViewById<SemiCircleArcProgressBar>(R.id.progressArc).setPercent(if (percent > 1) percent.toInt() else 1)
            requireView().findViewById<TextView>(R.id.percentText).text = formatTwoDecimals(percent) + "%"
            requireView().findViewById<TextView>(R.id.goalText).text = requireContext().getString(R.string.days2).uppercase(Locale.getDefault())
        } else if (currentSeconds < 86400 * 21) {
            val percent = currentSeconds * 100f / (86400f * 21f)
            requireView().findViewById<SemiCircleArcProgressBar>(R.id.progressArc).setPercent(if (percent > 1) percent.toInt() else 1)
            requireView().findViewById<TextView>(R.id.percentText).text = formatTwoDecimals(percent) + "%"
            requireView().findViewById<TextView>(R.id.goalText).text = requireContext().getString(R.string.days21).uppercase(Locale.getDefault())
        } else if (currentSeconds < 86400 * 90) {
            val percent = currentSeconds * 100f / (86400f * 90f)
            requireView().findViewById<SemiCircleArcProgressBar>(R.id.progressArc).setPercent(if (percent > 1) percent.toInt() else 1)
            requireView().findViewById<TextView>(R.id.percentText).text = formatTwoDecimals(percent) + "%"
            requireView().findViewById<TextView>(R.id.goalText).text = requireContext().getString(R.string.mnes3).uppercase(Locale.getDefault())
        } else if (currentSeconds < 86400 * 180) {
            val percent = currentSeconds * 100f / (86400f * 180f)
            requireView().findViewById<SemiCircleArcProgressBar>(R.id.progressArc).setPercent(if (percent > 1) percent.toInt() else 1)
            requireView().findViewById<TextView>(R.id.percentText).text = formatTwoDecimals(percent) + "%"
            requireView().findViewById<TextView>(R.id.goalText).text = requireContext().getString(R.string.seis).uppercase(Locale.getDefault())
        } else if (currentSeconds < 86400 * 360) {
            val percent = currentSeconds * 100f / (86400f * 360f)
            requireView().findViewById<SemiCircleArcProgressBar>(R.id.progressArc).setPercent(if (percent > 1) percent.toInt() else 1)
            requireView().findViewById<TextView>(R.id.percentText).text = formatTwoDecimals(percent) + "%"
            requireView().findViewById<TextView>(R.id.goalText).text = requireContext().getString(R.string.any).uppercase(Locale.getDefault())
        } else if (currentSeconds < 86400 * 1800) {
            val percent = currentSeconds * 100f / (86400f * 1800f)
            requireView().findViewById<SemiCircleArcProgressBar>(R.id.progressArc).setPercent(if (percent > 1) percent.toInt() else 1)
            requireView().findViewById<TextView>(R.id.percentText).text = formatTwoDecimals(percent) + "%"
            requireView().findViewById<TextView>(R.id.goalText).text = getString(R.string.five).uppercase(Locale.getDefault())
        } else if (currentSeconds < 86400 * 3600) {
            val percent = currentSeconds * 100f / (86400f * 3600f)
            requireView().findViewById<SemiCircleArcProgressBar>(R.id.progressArc).setPercent(if (percent > 1) percent.toInt() else 1)
            requireView().findViewById<TextView>(R.id.percentText).text = formatTwoDecimals(percent) + "%"
            requireView().findViewById<TextView>(R.id.goalText).text = getString(R.string.ten).uppercase(Locale.getDefault())
        } else if (currentSeconds < 86400 * 5400) {
            val percent = currentSeconds * 100f / (86400f * 5400f)
            requireView().findViewById<SemiCircleArcProgressBar>(R.id.progressArc).setPercent(if (percent > 1) percent.toInt() else 1)
            requireView().findViewById<TextView>(R.id.percentText).text = formatTwoDecimals(percent) + "%"
            requireView().findViewById<TextView>(R.id.goalText).text = getString(R.string.quince).uppercase(Locale.getDefault())
        } else {
            // Past 5400 days the goal is 18000 days, so the percentage keeps rising slowly.
            val percent = currentSeconds * 100f / (86400f * 18000f)
            requireView().findViewById<SemiCircleArcProgressBar>(R.id.progressArc).setPercent(if (percent > 1) percent.toInt() else 1)
            requireView().findViewById<TextView>(R.id.percentText).text = formatTwoDecimals(percent) + "%"
            requireView().findViewById<TextView>(R.id.goalText).text = getString(R.string.cincuenta).uppercase(Locale.getDefault())
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // attachToRoot is false; the fragment manager adds the returned view to the container.
        return inflater.inflate(R.layout.fragment_menu, container, false)
    }

    override fun onPause() {
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, so coming back to the screen checks again whether a profile
        // exists.
        checkSaves()
    }

    override fun onStop() {
        super.onStop()
        // Stops the per-second DataLoader; the counter starts again only when refreshDashboard
        // runs.
        handler.removeCallbacksAndMessages(null)
    }

    /**
     * Sets up the parts of the screen that need no profile: the grid, reset button, decorations,
     * hidden panels, app list, overlay and lock, tips, rating, titles and seasonal lights. Profile
     * data is drawn afterwards, when onResume calls checkSaves.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<RecyclerView>(R.id.recyclerView).setHasFixedSize(true)
        requireView().findViewById<RecyclerView>(R.id.recyclerView).layoutManager = GridLayoutManager(context, 3)
        (activity as MainActivity).addAnimToBtn(requireView().findViewById<ImageView>(R.id.resetButton))
        requireView().findViewById<ImageView>(R.id.resetButton).setOnClickListener { onResetClick(it) }
        // Starts the lights animation on lightsImage at every creation; setupChristmas handles the
        // separate Christmas views.
        requireView().findViewById<ImageView>(R.id.lightsImage)
                .startAnimation(AnimationUtils.loadAnimation(requireContext(), R.anim.christmaslights))
        animateSparkles()
        requireView().findViewById<RelativeLayout>(R.id.starsPanel).visibility = View.GONE
        requireView().findViewById<LinearLayout>(R.id.infoContainer).visibility = View.GONE
        requireView().findViewById<RelativeLayout>(R.id.messagePanel).visibility = View.GONE
        requireView().findViewById<RelativeLayout>(R.id.noticePanel).visibility = View.GONE
        requireView().findViewById<RelativeLayout>(R.id.offerPanel).visibility = View.GONE
        requireView().findViewById<RelativeLayout>(R.id.sharePanel).visibility = View.GONE
        // Data is loaded before the remaining panels are hidden, so those later steps see the
        // loaded state.
        loadLifeApps()
        requireView().findViewById<RelativeLayout>(R.id.goalPanel).visibility = View.GONE
        requireView().findViewById<RelativeLayout>(R.id.pinPanel).visibility = View.GONE
        requireView().findViewById<RelativeLayout>(R.id.promoPanel).visibility = View.GONE
        (activity as MainActivity).addAnimToBtn(requireView().findViewById<ImageView>(R.id.menuButton))
        requireView().findViewById<ImageView>(R.id.menuButton).setOnClickListener { onOpenClick(it) }
        requireView().findViewById<RelativeLayout>(R.id.newsPanel).visibility = View.GONE
        // The overlay is set up after all panels are hidden, so it starts from a state where every
        // panel is gone. The PIN prompt comes after it, as it shows that same overlay as the lock
        // screen.
        setupOverlay()
        showPinPrompt()
        requireView().findViewById<RelativeLayout>(R.id.historyButton).setOnClickListener { onTipsClicked() }
        setupRatingStars()
        // Title and subtitle texts come from the activity.
        requireView().findViewById<TextView>(R.id.titleText).text = (activity as MainActivity).getTitleText()
        requireView().findViewById<TextView>(R.id.subtitleText).text = (activity as MainActivity).getSubtitleText()
        setupChristmas()
    }

    private var ind = 0

    /**
     * Locks the screen behind the keypad when a PIN is stored. The pin image works as backspace
     * through onDigit0Click, and every digit key appends through enterPinDigit, which unlocks on a
     * match.
     */
    fun showPinPrompt() {
        val pinVal = (activity as MainActivity).getPrefString("PIN")
        // The keypad is only shown when a PIN has been set
        if (pinVal.isNullOrEmpty())
            return
        (findCachedView(ResourceIds.fullltll) as RelativeLayout).visibility = View.INVISIBLE
        (findCachedView(ResourceIds.lockStateFull) as RelativeLayout).visibility = View.VISIBLE
        (findCachedView(ResourceIds.mBckimg) as ImageView).visibility = View.GONE
        (findCachedView(ResourceIds.pinText) as TextView).visibility = View.INVISIBLE
        (findCachedView(ResourceIds.lockStateFull) as RelativeLayout)
            .setBackgroundColor(Color.parseColor("#17000000"))
        // One box shared by all eleven key listeners, so digits from any key add to the same
        // entry.
        val pin = Ref.ObjectRef<String>()
        pin.element = ""
        (findCachedView(ResourceIds.fInt) as TextView).text = getString(R.string.intrpin)
        (findCachedView(ResourceIds.fints) as LinearLayout).visibility = View.VISIBLE
        (findCachedView(ResourceIds.foots) as LinearLayout).visibility = View.GONE
        (findCachedView(ResourceIds.pin_image) as ImageView).setOnClickListener {  onDigit0Click(pin, it) }
        (activity as MainActivity).addAnimToBtn(findCachedView(ResourceIds.pinText) as TextView)
        (activity as MainActivity).addAnimToBtn(findCachedView(ResourceIds.pin_image) as ImageView)
        (activity as MainActivity).addAnimToBtn(findCachedView(ResourceIds.one) as TextView)
        (activity as MainActivity).addAnimToBtn(findCachedView(ResourceIds.two) as TextView)
        (activity as MainActivity).addAnimToBtn(findCachedView(ResourceIds.three) as TextView)
        (activity as MainActivity).addAnimToBtn(findCachedView(ResourceIds.four) as TextView)
        (activity as MainActivity).addAnimToBtn(findCachedView(ResourceIds.five) as TextView)
        (activity as MainActivity).addAnimToBtn(findCachedView(ResourceIds.six) as TextView)
        (activity as MainActivity).addAnimToBtn(findCachedView(ResourceIds.seven) as TextView)
        (activity as MainActivity).addAnimToBtn(findCachedView(ResourceIds.eight) as TextView)
        (activity as MainActivity).addAnimToBtn(findCachedView(ResourceIds.nine) as TextView)
        (activity as MainActivity).addAnimToBtn(findCachedView(ResourceIds.zero) as TextView)
        (findCachedView(ResourceIds.one) as TextView).setOnClickListener {
            onDigit1Click(pin, it)
        }
        (findCachedView(ResourceIds.two) as TextView).setOnClickListener {
            onDigit2Click(pin, it)
        }
        (findCachedView(ResourceIds.three) as TextView).setOnClickListener {
            onDigit3Click(pin, it)
        }
        (findCachedView(ResourceIds.four) as TextView).setOnClickListener {
            onDigit4Click(pin, it)
        }
        (findCachedView(ResourceIds.five) as TextView).setOnClickListener {
            onDigit5Click(pin, it)
        }
        (findCachedView(ResourceIds.six) as TextView).setOnClickListener {
            onPinSixClicked(pin)
        }
        (findCachedView(ResourceIds.seven) as TextView).setOnClickListener {
            onPinSevenClicked(pin)
        }
        (findCachedView(ResourceIds.eight) as TextView).setOnClickListener {
            onPinEightClicked(pin)
        }
        (findCachedView(ResourceIds.nine) as TextView).setOnClickListener {
            onPinNineClicked(pin)
        }
        (findCachedView(ResourceIds.zero) as TextView).setOnClickListener {
            onPinZeroClicked(pin)
        }
    }

    /**
     * Hides seven dashboard sections and dims six icons to 20 % opacity while the questionnaire is
     * shown; step 7 of newQuestion makes the same sections visible again and restores the icons to
     * full opacity.
     */
    fun hideDashboardViews() {
        (findCachedView(ResourceIds.fixsection) as RelativeLayout).visibility = View.GONE
        (findCachedView(ResourceIds.stats) as LinearLayout).visibility = View.GONE
        (findCachedView(ResourceIds.graphTitle) as LinearLayout).visibility = View.GONE
        (findCachedView(ResourceIds.rectangleArea_1) as LinearLayout).visibility =
            View.GONE
        (findCachedView(ResourceIds.rectangleArea) as ScrollView).visibility = View.GONE
        (findCachedView(ResourceIds.quotelist) as LinearLayout).visibility =
            View.GONE
        (findCachedView(ResourceIds.lockStateTopSection) as RelativeLayout).visibility =
            View.GONE
        (findCachedView(ResourceIds.heytitle) as ImageView).alpha = 0.2f
        (findCachedView(ResourceIds.middle_image) as ImageView).alpha = 0.2f
        (findCachedView(ResourceIds.nav_image) as ImageView).alpha = 0.2f
        (findCachedView(ResourceIds.tri_image) as ImageView).alpha = 0.2f
        (findCachedView(ResourceIds.cal_image) as ImageView).alpha = 0.2f
        (findCachedView(ResourceIds.gear_image) as ImageView).alpha = 0.2f
    }

    lateinit var daySelectedListener: (ArrayList<Relapse>, CalendarDay) -> Unit

    private lateinit var imageButtons: ArrayList<ImageButton>

    /**
     * Questionnaire answers: spanCount is cigarettes per day, itemLimit cigarettes per pack, and
     * yearCount and rowCount the years and months smoked. startQuitFlow puts back these defaults.
     */
    var spanCount = 4
    var itemLimit = 20
    var rowCount = 1
    var yearCount = 5

    private val firstAchievementList = ArrayList<Achievement>()
    private val secondAchievementList = ArrayList<Achievement>()
    private val thirdAchievementList = ArrayList<Achievement>()
    private val fourthAchievementList = ArrayList<Achievement>()
    private val fifthAchievementList = ArrayList<Achievement>()
    private val sixthAchievementList = ArrayList<Achievement>()

    /**
     * Starts the setup questionnaire. It hides the activity toolbar and the dashboard, resets the
     * step to 0, the start time to now and the answers to their defaults, and wires the previous
     * and next buttons. It then assigns newQuestion, which draws the screen for the current step;
     * step 7 saves the answers as a new profile and redraws the dashboard.
     */
    @SuppressLint("SetTextI18n")
    fun startQuitFlow() {
        ((activity as MainActivity).findCachedView(R.id.toolbar2) as Toolbar).visibility = View.GONE
        // counter lives in the companion, so without this reset a previous run's step would carry
        // over.
        counter = 0
        findCachedView(R.id.parent_age_two)!!.visibility=View.VISIBLE
        findCachedView(R.id.popup_add_menu)!!.visibility=View.GONE
        hideDashboardViews()
        findCachedView(R.id.bluepanel)!!.visibility=View.VISIBLE
        findCachedView(R.id.bg_blue_panel)!!.alpha=1.0f

        (activity as MainActivity).addAnimToBtn(findCachedView(R.id.start_button1) as Button)
        val locale = Locale.getDefault().language.toLowerCase()
        val dte =DateFormat.getDateInstance(DateFormat.MEDIUM, Locale(locale, Locale.getDefault().country)).format(Date())
        val calendar = Calendar.getInstance()
        val halfString = calendar.get(Calendar.HOUR_OF_DAY).toString()

        // Current date in medium style plus the hour and zero-padded minute, as in 9:05, shown
        // until a start time is picked.
        val formattedDate = dte + " " + halfString+":" +if (calendar.get(Calendar.MINUTE)>=10){calendar.get(Calendar.MINUTE).toString()}else{"0"+calendar.get(Calendar.MINUTE).toString()}

        (findCachedView(R.id.datesetter_moto) as TextView).text = formattedDate
        (findCachedView(R.id.notstarter) as TextView).visibility=View.GONE
        // The start defaults to now; the date picker flow replaces it through onDateTimeSet.
        startMillis = System.currentTimeMillis()
        (findCachedView(R.id.datesetter_moto) as TextView).setOnClickListener{
            showDatePicker()
        }
        // Defaults: 4 cigarettes a day, 20 per pack, 5 years and 1 month smoked, and a pack price
        // of 5.
        spanCount = 4
        itemLimit = 20
        rowCount = 1
        yearCount = 5
        packPrice = 5f
        currency = ""
        (activity as MainActivity).addAnimToBtn(findCachedView(R.id.close_menu) as ImageView)
        (findCachedView(R.id.close_menu) as ImageView).visibility=View.GONE
        (findCachedView(R.id.close_menu) as ImageView).setOnClickListener {
            onPreviousQuestionClick(it)
        }
        (findCachedView(R.id.start_button1) as Button).setOnClickListener {
            onNextQuestionClick(it)
        }

        // Shows the screen that belongs to the current step
        newQuestion = {
            fun updateCigarImage(count: Int) {
                (findCachedView(R.id.cigar_image) as ImageView).setImageResource(R.drawable.cigars1)
            }

            // The next button stays disabled while no smoking time is set
            fun updateNextButton() {
                // Years plus months over twelve is zero only when both are zero, and only then is
                // next disabled; 0 years and 1 month gives 0.083 and keeps it enabled.
                if (yearCount + rowCount.toFloat() / 12 == 0.0f) {
                    (findCachedView(R.id.start_button1) as Button).isEnabled = false
                    (findCachedView(R.id.start_button1) as Button).alpha = 0.5f
                    (findCachedView(R.id.agetxt_parent) as TextView).visibility = View.VISIBLE
                } else {
                    (findCachedView(R.id.start_button1) as Button).isEnabled = true
                    (findCachedView(R.id.start_button1) as Button).alpha = 1.0f
                    (findCachedView(R.id.agetxt_parent) as TextView).visibility = View.GONE
                }
            }

            if (counter < 1) {
                // The back button is hidden on step 0 and shown from step 1 on; step 6 hides it
                // again below.
                findCachedView(R.id.close_menu)!!.visibility=View.GONE
            } else {
                findCachedView(R.id.close_menu)!!.visibility=View.VISIBLE
            }
            if (counter == 6) {
                // Step 6 shows the completion panel with falling snow and changes the next
                // button's text.
                findCachedView(R.id.close_menu)!!.visibility=View.GONE
                hideDashboardViews()
                findCachedView(R.id.complete_panel)!!.visibility=View.VISIBLE
                ((findCachedView(R.id.snowfall)) as SnowfallView).visibility = View.VISIBLE
                findCachedView(R.id.stats_layout)!!.visibility=View.INVISIBLE
                (findCachedView(R.id.start_button1) as Button).text =
                    getString(R.string.empezar)

                findCachedView(R.id.bigbad)!!.startAnimation(AnimationUtils.loadAnimation(requireContext(), R.anim.rocket))
                findCachedView(R.id.defresh)!!.startAnimation(AnimationUtils.loadAnimation(requireContext(), R.anim.propf))
                findCachedView(R.id.completion_card)!!.startAnimation(AnimationUtils.loadAnimation(requireContext(), R.anim.appearcard))
            }else if (counter == 7) {
                ((activity as MainActivity).findCachedView(R.id.toolbar2) as Toolbar).visibility =
                    View.VISIBLE
                // Step 7: a new profile starts with all achievement and notification values set
                // back to -1, so they are celebrated again.
                resetAchievements()
                (findCachedView(R.id.snowfall) as SnowfallView).stopFalling()
                ((findCachedView(R.id.snowfall)) as SnowfallView).visibility = View.GONE
                findCachedView(R.id.parent_age_two)!!.visibility=View.GONE
                findCachedView(R.id.popup_add_menu)!!.visibility=View.VISIBLE
                // The dashboard sections that the steps hid come back
                for (id in intArrayOf(ResourceIds.fixsection, ResourceIds.stats, ResourceIds.graphTitle, ResourceIds.rectangleArea_1, ResourceIds.rectangleArea, ResourceIds.quotelist, ResourceIds.lockStateTopSection)) findCachedView(id)!!.visibility = View.VISIBLE
                for (id in intArrayOf(ResourceIds.heytitle, ResourceIds.middle_image, ResourceIds.nav_image, ResourceIds.tri_image, ResourceIds.cal_image, ResourceIds.gear_image)) findCachedView(id)!!.alpha = 1f
                // Years as a fraction: 5 years and 1 month give 5 + 1/12 = 5.0833.
                val yearsSmoked = yearCount + rowCount.toFloat() / 12
                (findCachedView(R.id.scrollpanes_notepad) as ScrollView).scrollY = 0

                // Backslashes and quotes in the currency text are escaped so the JSON below stays
                // valid; a typed a"b is stored as a\"b.
                val currencyText = (findCachedView(R.id.cur_edtxt) as EditText).text.toString()
                    .replace("\\", "\\\\").replace("\"", "\\\"")
                // Same keys that saveProfile writes, with an empty relapse list; startMillis, the
                // answers and the escaped currency are all written as quoted strings.
                val jsonString =
                    """{"startTime":"$startMillis","dailyCigars":"$spanCount", "cigarsPerPack": "$itemLimit","packprice":"$packPrice","yearsSmoking":"$yearsSmoked","currency":"$currencyText","goals":"","recaidas":""}"""
                (activity as MainActivity).putStringPref(
                    "saves",
                    jsonString
                )
                // Reads back the profile just stored, so the dashboard shows the answers.
                refreshDashboard()
            } else if (counter == 5) {
                (activity as MainActivity).hideKeyboard(requireContext())
                // Step 5 asks for the years (0 to 100) and months (0 to 11) smoked; every change
                // checks again whether next is allowed.
                hideDashboardViews()
                findCachedView(R.id.bg_yellow_panel)!!.alpha=1.0f
                findCachedView(R.id.green_panel)!!.visibility=View.VISIBLE
                (findCachedView(R.id.agetxt_parent) as TextView).visibility = View.GONE
                (findCachedView(R.id.start_button1) as Button).text=getString(R.string.siguiente)

                (activity as MainActivity).addAnimToBtn(findCachedView(R.id.dec1) as ImageView)
                (activity as MainActivity).addAnimToBtn(findCachedView(R.id.dec2) as ImageView)
                (findCachedView(R.id.set_age) as TextView).text =
                    "$yearCount " + if (yearCount == 1) {
                        getString(R.string.anyy)
                    } else {
                        getString(R.string.anyys)
                    }
                (activity as MainActivity).addAnimToBtn(findCachedView(R.id.dec3) as ImageView)
                (findCachedView(R.id.dec1) as ImageView).setOnClickListener {
                    // Years never go below 0.
                    if (yearCount > 0) {
                        yearCount -= 1
                    }
                    (findCachedView(R.id.set_age) as TextView).text =
                        "$yearCount " + getString(if (yearCount == 1) R.string.anyy else R.string.anyys)
                    updateNextButton()
                }
                (activity as MainActivity).addAnimToBtn(findCachedView(R.id.d4) as ImageView)
                (findCachedView(R.id.dec2) as ImageView).setOnClickListener {
                    // Years stop at 100.
                    if (yearCount < 100) {
                        yearCount += 1
                    }
                    (findCachedView(R.id.set_age) as TextView).text =
                        "$yearCount " + getString(if (yearCount == 1) R.string.anyy else R.string.anyys)
                    updateNextButton()
                }
                (activity as MainActivity).addAnimToBtn(findCachedView(R.id.f1) as ImageView)
                (activity as MainActivity).addAnimToBtn(findCachedView(R.id.f2) as ImageView)
                (findCachedView(R.id.mon_title_set_mont) as TextView).text =
                    "$rowCount " + (if (rowCount == 1) {
                        getString(R.string.mes)
                    } else {
                        getString(R.string.meses)
                    })
                (activity as MainActivity).addAnimToBtn(findCachedView(R.id.dec3) as ImageView)
                (findCachedView(R.id.f1) as ImageView).setOnClickListener {
                    // Months never go below 0.
                    if (rowCount > 0) {
                        rowCount -= 1
                    }
                    (findCachedView(R.id.mon_title_set_mont) as TextView).text =
                        "$rowCount " + getString(if (rowCount == 1) R.string.mes else R.string.meses)
                    updateNextButton()
                }
                (activity as MainActivity).addAnimToBtn(findCachedView(R.id.d4) as ImageView)
                (findCachedView(R.id.f2) as ImageView).setOnClickListener {
                    // Months stop at 11, because 12 would make a full year.
                    if (rowCount < 11) {
                        rowCount += 1
                    }
                    (findCachedView(R.id.mon_title_set_mont) as TextView).text =
                        "$rowCount " + getString(if (rowCount == 1) R.string.mes else R.string.meses)
                    updateNextButton()
                }

            } else if (counter == 4) {

                // Step 4 fills the currency field with the default locale's currency symbol and
                // the price field with the current packPrice; from then on the price follows the
                // field.
                hideDashboardViews()
                findCachedView(R.id.bg_orange_panel)!!.alpha=1.0f
                findCachedView(R.id.grey_panel)!!.visibility=View.VISIBLE
                findCachedView(R.id.sollicita_mxc)!!.visibility=View.GONE

                val pricetag = Currency.getInstance(Locale.getDefault())
                (findCachedView(R.id.cur_edtxt) as EditText).setText(pricetag.symbol)
                (findCachedView(R.id.snhug) as EditText).setText(packPrice.toString())
                (findCachedView(R.id.snhug) as EditText).addTextChangedListener(object : TextWatcher {
                    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

                    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

                    // Text that does not parse as a Float, such as an empty field or "5,5", keeps
                    // the last valid price.
                    override fun afterTextChanged(s: Editable?) {
                        // Keeps the pack price in step with the field
                        s.toString().toFloatOrNull()?.let { packPrice = it }
                    }
                })

            }else if (counter == 3) {
                // Step 3 sets cigarettes per pack between 1 and 100, starting from 20.
                hideDashboardViews()
                findCachedView(R.id.bg_red_panel)!!.alpha=1.0f
                findCachedView(R.id.red_panel)!!.visibility=View.VISIBLE
                (activity as MainActivity).addAnimToBtn(findCachedView(R.id.d1) as ImageView)
                (activity as MainActivity).addAnimToBtn(findCachedView(R.id.d2) as ImageView)
                (findCachedView(R.id.set_cgt) as TextView).text = itemLimit.toString()
                (activity as MainActivity).addAnimToBtn(findCachedView(R.id.dec3) as ImageView)

                (findCachedView(R.id.d1) as ImageView).setOnClickListener {
                    if (itemLimit > 1) {
                        itemLimit -= 1
                    }
                    (findCachedView(R.id.set_cgt) as TextView).text = itemLimit.toString()
                }

                (activity as MainActivity).addAnimToBtn(findCachedView(R.id.d4) as ImageView)
                (findCachedView(R.id.d2) as ImageView).setOnClickListener {
                    if (itemLimit < 100) {
                        itemLimit += 1
                    }
                    (findCachedView(R.id.set_cgt) as TextView).text = itemLimit.toString()
                }

            } else if (counter == 2) {
                // Step 2 sets cigarettes per day between 1 and 100. Here d4 lowers and dec3 raises
                // the value; on step 5, dec1 and dec2 change the years instead.
                hideDashboardViews()
                findCachedView(R.id.bg_pink_panel)!!.alpha=1.0f
                findCachedView(R.id.pnkpanel)!!.visibility=View.VISIBLE

                (activity as MainActivity).addAnimToBtn(findCachedView(R.id.dec3) as ImageView)
                (findCachedView(R.id.setter_digit) as TextView).text =
                    spanCount.toString()
                (findCachedView(R.id.d4) as ImageView).setOnClickListener {
                    if (spanCount > 1) {
                        spanCount -= 1
                    }
                    (findCachedView(R.id.setter_digit) as TextView).text = spanCount.toString()
                    updateCigarImage(spanCount)
                }
                (activity as MainActivity).addAnimToBtn(findCachedView(R.id.d4) as ImageView)
                (findCachedView(R.id.dec3) as ImageView).setOnClickListener {
                    if (spanCount < 100) {
                        spanCount += 1
                    }
                    (findCachedView(R.id.setter_digit) as TextView).text = spanCount.toString()
                    updateCigarImage(spanCount)
                }
            } else if (counter == 0) {
                // Steps 0 and 1 only show their panels and have no inputs.
                hideDashboardViews()
                findCachedView(R.id.bg_blue_panel)!!.alpha=1.0f
                findCachedView(R.id.bluepanel)!!.visibility=View.VISIBLE
            } else if (counter == 1) {
                hideDashboardViews()
                findCachedView(R.id.bg_green_panel)!!.alpha=1.0f
                findCachedView(R.id.ionpanel)!!.visibility=View.VISIBLE
            }

        }
    }

    private var settings: CalendarAdapter? = null
    private var content: MenuAdapter? = null

    // State shared by all menu screens.
}
