package garrebex.daycounter.quitsmoking

import android.os.Handler
import android.view.View
import android.view.animation.AnimationUtils
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Calendar
import java.util.Date
import java.util.Locale
import kotlin.jvm.internal.Ref
import app.ui.CalendarAdapter
import app.ui.EntryAdapter
import app.ui.MenuAdapter
import x5.TipAdapter
import y5.Relapse
import y5.SmokingProfile
import z5.Achievement
import z5.CalendarDay
import z5.ProgressEntry

class MenuFragment : Fragment() {

    companion object {
        lateinit var newQuestion: () -> Unit
        var cachedDay: CalendarDay? = null
        var quitTime: Long = 0
        var selectedEntries: ArrayList<Relapse>? = null
        var selectedPosition = 0
    }

    private var touchStartX = 0f
    private var touchStartY = 0f
    private var adapter: MenuAdapter? = null
    private var cal1: CalendarAdapter? = null
    lateinit var onResult: (ArrayList<Relapse>, CalendarDay) -> Unit
    private var adapTips: TipAdapter? = null
    private var btns: ArrayList<ImageButton>? = null
    private var currX = 0
    private var counter = 5
    private var floatCounter = 5f
    private val achievements = ArrayList<Achievement>()
    private val todayachievements = ArrayList<Achievement>()
    private val alldays = ArrayList<Achievement>()

    private var profile = SmokingProfile(null, null, null, null, null)
    private val handler = Handler()

    private fun onRemovePinClick(fr: MenuFragment, button: View) {
        (activity as MainActivity).putStringPref("PIN", "")
        requireView().findViewById<RelativeLayout>(w5.ResourceIds.pinLayout).visibility =
            View.GONE
        (activity as MainActivity).showMessageDialog(getString(R.string.pinrem))
    }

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
        // Clearing the PIN and setting change puts the keypad into set-new-PIN mode.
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

    private fun onConfirmPinClick(
        counter: Ref.IntRef,
        pre: Ref.ObjectRef<String>,
        pin: Ref.ObjectRef<String>,
        fr: MenuFragment,
        v: View,
    ) {
        // Two-step PIN entry: the first pass keeps the digits in pre and clears the dots, and the
        // second pass must match pre.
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
                // The PIN is saved only after both entries match. A mismatch just hides the layout
                // and saves nothing.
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
        // An empty pendingMessage means nothing has been fetched yet, so a background load starts.
        // Meanwhile the stored copy is shown.
        if (MainActivity.pendingMessage == "") {
            Thread {
                fetchLifeApps(this)
            }.start()
        }
        // Use the cached response when there is one, otherwise the activity's stored copy
        val strJson: String?
        if (MainActivity.pendingMessage != "" && MainActivity.pendingMessage != "error") {
            strJson = MainActivity.pendingMessage
        } else {
            strJson = (activity as MainActivity).getAppsJson()
        }
        // This throws if there is no cached response and the activity has no stored JSON.
        showLifeApps(strJson!!)
    }

    private fun fetchLifeApps(fr: MenuFragment) {
        val postData =
            k4.a_2(
                "https://lifeapps.example/wicca/getLifeApps.php",
                "POST",
                arrayOf("lang"),
                arrayOf(Locale.getDefault().language)
            )
        val statusCode = postData.e()
        // The UI is touched only when both checks pass, and only on the main thread.
        if (statusCode && postData.c()) {
            fr.requireActivity().runOnUiThread {
                onLifeAppsLoaded(
                    postData,
                    fr
                )
            }
        }
    }

    private fun onLifeAppsLoaded(postData: k4.a_2, fr: MenuFragment) {
        val jsStr = postData.b()
        try {
            fr.showLifeApps(jsStr)
            // The response is cached only when it rendered without an exception. Otherwise "error"
            // is stored, so later loads use the stored copy instead of the cache and do not fetch
            // again.
            MainActivity.pendingMessage = jsStr
        } catch (e: Exception) {
            MainActivity.pendingMessage = "error"
        }

    }

    private fun setupCalendar() {
        // This requires a quit date in the profile and throws when none is set.
        quitTime = profile.quitDate!!
        val cal: Calendar = Calendar.getInstance()
        cal.time = Date()
        // Day 1 is pinned so that DAY_OF_WEEK gives the weekday of the first of the month, and so
        // that stepping months never skips a short month.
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
        // Calendar is lenient by default, so month -1 rolls back to December of the previous year.
        // The day stays at 1, which keeps the month from overflowing.
        cal.set(Calendar.MONTH, cal[Calendar.MONTH] - 1)
        return showMonth(f, cal)
    }

    private fun updateProgress(regs: ArrayList<ProgressEntry>, timepassed: Long) {
        var maxSum = 0f
        var maxCount = 0
        for (asd in regs.indices) {
            val result: Float

            // Percent of this entry's target time reached: seconds become hours, then are compared
            // with the entry's hours. For example, 7200 s against a 4-hour entry gives 2 / 4 * 100
            // = 50. An entry with zero hours yields infinity or NaN, and infinity is clamped to
            // 100 below.
            val percentout: Float = timepassed.toFloat() / 3600 * 100 / regs[asd].hours

            // Each entry contributes at most 100 %
            result = (if (percentout > 100) {
                100f
            } else {
                percentout
            })

            maxSum += result
            // Only entries at or above 100 % count as completed, so the count shown is never more
            // than the list size.
            maxCount += if (result >= 100) {
                1
            } else {
                0
            }
        }
        // Average of the clamped entry percents. With an empty list this divides by zero and gives
        // NaN, as does the completed ratio below.
        val percent = (maxSum * 100 / (regs.size * 100f))
        requireView().findViewById<TextView>(w5.ResourceIds.percentText).text =
            (if (percent < 100) {
                formatPercent(percent)
            } else {
                "100"
            }) + "%"

        requireView().findViewById<ProgressBar>(w5.ResourceIds.percentProgress).progress = percent.toInt()
        // Integer share of entries that reached 100 %, truncated. For example, 2 of 3 entries
        // gives 66.
        requireView().findViewById<ProgressBar>(w5.ResourceIds.completedProgress).progress =
            (maxCount * 100) / regs.size

        requireView().findViewById<TextView>(w5.ResourceIds.completedCountText).text =
            "${maxCount}/${regs.size}";
        requireView().findViewById<TextView>(w5.ResourceIds.percentTextSecondary).text = (if (percent < 100) {
            formatPercent(percent)
        } else {
            "100"
        }) + "%"
    }

    private fun onNextMonthClick(
        cal: Calendar,
        f: MenuFragment,
        it: View,
    ) {
        // Month 12 rolls over to January of the next year. The day is still 1 from setupCalendar.
        cal.set(Calendar.MONTH, cal[Calendar.MONTH] + 1)
        return showMonth(f, cal)
    }

    private fun onCalendarButtonClick(f: MenuFragment, it: View) {
        f.handleCalendarButton()
    }

    private fun setupChristmas() {
        requireView().findViewById<RelativeLayout>(w5.ResourceIds.christmasLayout).visibility = View.GONE
        requireView().findViewById<ImageView>(w5.ResourceIds.christmasLights).visibility = View.GONE
        val tsLong = Calendar.getInstance()
        val mon = tsLong[Calendar.MONTH] + 1
        val day = tsLong[Calendar.DAY_OF_MONTH]
        // Christmas lights from December 8th on
        if (mon == 12 && day > 7) {
            val animation = AnimationUtils.loadAnimation(context, R.anim.christmaslights)
            requireView().findViewById<ImageView>(w5.ResourceIds.christmasLights).startAnimation(animation)
            requireView().findViewById<RelativeLayout>(w5.ResourceIds.christmasLayout).visibility = View.VISIBLE
            requireView().findViewById<ImageView>(w5.ResourceIds.christmasLights).visibility = View.VISIBLE
        }
    }

    private fun showMonth(e: MenuFragment, cal: Calendar) {
        val daysInMonth: Int = cal.getActualMaximum(Calendar.DAY_OF_MONTH)
        val daysCalendardays: ArrayList<CalendarDay> = ArrayList<CalendarDay>()

        // Empty cells before the first day, weeks starting on Monday
        var startday = cal.get(Calendar.DAY_OF_WEEK) - 1
        if (startday == 0) startday = 7
        // This is an exclusive range, so a month starting on Monday gets no placeholder cells.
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

        // Days are built from last to first and then reversed, so the list ends up in order from 1
        // to daysInMonth, after the leading blanks.
        for (i in daysInMonth - 1 downTo 0) {
            var todaydate = false
            // A day is flagged as today only when month, year and day of month all match the
            // current date.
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
        // Callback run when a calendar day is picked. It shows that day's date and entries, and
        // stores the day and entries in the companion so they stay available beyond this fragment
        // instance.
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
            cal.set(Calendar.DAY_OF_MONTH, cd.day.toInt())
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
                val listener = { e.loadTodayAchievements() }
                // The adapter needs a Context, so it is left null while the fragment is detached.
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
            e.cal1?.notifyDataSetChanged()

        }
        e.cal1 = e.context?.let {
            CalendarAdapter(
                it, (e.activity as MainActivity),
                daysCalendardays,
                e.profile.relapses,
                e.onResult
            )
        }

        e.requireView().findViewById<RecyclerView>(
            w5.ResourceIds.calendarRecycler
        ).adapter = e.cal1

        e.cal1?.notifyDataSetChanged()

    }

}
