package garrebex.daycounter.quitsmoking

import android.annotation.SuppressLint
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.animation.AnimationUtils
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import com.jetradarmobile.snowfall.SnowfallView
import java.text.DateFormat
import java.util.ArrayList
import java.util.Calendar
import java.util.Currency
import java.util.Date
import java.util.Locale
import app.ui.MenuAdapter
import app.ui.CalendarAdapter
import adapters.AchievementAdapter
import adapters.TipAdapter
import adapters.LogAdapter
import records.Relapse
import model.CalendarDay
import model.Achievement

@Suppress("DEPRECATION")
class MenuFragment : Fragment() {

    private lateinit var menuAdapter: MenuAdapter
    private lateinit var calendarAdapter: CalendarAdapter
    lateinit var daySelectedListener: (ArrayList<Relapse>, CalendarDay) -> Unit
    private lateinit var achievementAdapter: AchievementAdapter
    private lateinit var imageButtons: ArrayList<ImageButton>
    var startMillis: Long = 0
    private lateinit var tipAdapter: TipAdapter
    private lateinit var logAdapter: LogAdapter
    var spanCount = 4
    var itemLimit = 20
    var rowCount = 1
    var yearCount = 5
    var strokeWidth = 5.0f
    private var currency = ""
    private val firstAchievementList = ArrayList<Achievement>()
    private val secondAchievementList = ArrayList<Achievement>()
    private val thirdAchievementList = ArrayList<Achievement>()
    private val fourthAchievementList = ArrayList<Achievement>()
    private val fifthAchievementList = ArrayList<Achievement>()
    private val sixthAchievementList = ArrayList<Achievement>()

    companion object {

        lateinit var newQuestion: () -> Unit

        var selectedDay: CalendarDay? = null

        var lastUpdateMillis: Long = 0
            private set

        // Current step of the setup flow
        var counter: Int = 0

        var selectedEntries: ArrayList<Relapse>? = null

    }

    @SuppressLint("SetTextI18n")
    fun startQuitFlow() {
        ((activity as MainActivity).findCachedView(R.id.toolbar2) as Toolbar).visibility = View.GONE
        // Restarting the flow always begins at the first step, whatever step was reached before.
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

        // Pads minutes to two digits so 9:05 is not shown as 9:5. Hours are not padded.
        val formattedDate = dte + " " + halfString+":" +if (calendar.get(Calendar.MINUTE)>=10){calendar.get(Calendar.MINUTE).toString()}else{"0"+calendar.get(Calendar.MINUTE).toString()}

        (findCachedView(R.id.datesetter_moto) as TextView).text = formattedDate
        (findCachedView(R.id.notstarter) as TextView).visibility=View.GONE
        // The quit start time is taken when the flow opens, not when it finishes; this is the
        // value saved as "startTime".
        startMillis = System.currentTimeMillis()
        (findCachedView(R.id.datesetter_moto) as TextView).setOnClickListener{
            shareTo(it)
        }
        // Resets each answer to its default so a repeated setup never carries over values from an
        // earlier run.
        spanCount = 4
        itemLimit = 20
        rowCount = 1
        yearCount = 5
        strokeWidth = 5f
        currency = ""
        (activity as MainActivity).addAnimToBtn(findCachedView(R.id.close_menu) as ImageView)
        (findCachedView(R.id.close_menu) as ImageView).visibility=View.GONE
        (findCachedView(R.id.close_menu) as ImageView).setOnClickListener {
            onDismissPanel(it)
        }
        (findCachedView(R.id.start_button1) as Button).setOnClickListener {
            onStartButton(it)
        }

        // Shows the screen that belongs to the current step
        newQuestion = {
            fun updateCigarImage(count: Int) {
                (findCachedView(R.id.cigar_image) as ImageView).setImageResource(R.drawable.cigars1)
            }

            // The next button stays disabled while no smoking time is set
            fun updateNextButton() {
                // Total smoking time in years, as whole years plus months/12; for example, 5 years
                // and 6 months gives 5.5. The button is disabled only when both counters are zero,
                // so the exact float comparison with 0.0f is reliable here.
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
                findCachedView(R.id.close_menu)!!.visibility=View.GONE
            } else {
                findCachedView(R.id.close_menu)!!.visibility=View.VISIBLE
            }
            if (counter == 6) {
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
                // Achievements are reset before the new quit data is stored and shown, so none are
                // carried over from an earlier quit attempt.
                resetAchievements()
                ((findCachedView(R.id.snowfall)) as SnowfallView).d()
                ((findCachedView(R.id.snowfall)) as SnowfallView).visibility = View.GONE
                findCachedView(R.id.parent_age_two)!!.visibility=View.GONE
                findCachedView(R.id.popup_add_menu)!!.visibility=View.VISIBLE
                // Same years-plus-months value as the next-button check; it is stored as the
                // "yearsSmoking" field, so 2 years and 3 months is saved as 2.25.
                val cigsmin = yearCount + rowCount.toFloat() / 12
                (findCachedView(R.id.scrollpanes_notepad) as ScrollView).scrollY = 0

                // Backslashes are escaped before quotes so the backslashes added for quotes are
                // not doubled. Without this, a symbol containing " or \ would break the hand-built
                // JSON string.
                val currencyText = (findCachedView(R.id.cur_edtxt) as EditText).text.toString()
                    .replace("\\", "\\\\").replace("\"", "\\\"")
                // Every value is written as a JSON string, numbers included, and "goals" and
                // "recaidas" start empty. Whatever reads "saves" must parse these fields back from
                // text.
                val jsonString =
                    """{"startTime":"$startMillis","dailyCigars":"$spanCount", "cigarsPerPack": "$itemLimit","packprice":"$strokeWidth","yearsSmoking":"$cigsmin","currency":"$currencyText","goals":"","recaidas":""}"""
                (activity as MainActivity).putStringPref(
                    "saves",
                    jsonString
                )
                // Runs after the prefs write so the dashboard is built from the record just saved.
                refreshDashboard()
            } else if (counter == 5) {
                (activity as MainActivity).hideKeyboard(requireContext())
                hideDashboardViews()
                findCachedView(R.id.bg_yellow_panel)!!.alpha=1.0f
                findCachedView(R.id.green_panel)!!.visibility=View.VISIBLE
                (findCachedView(R.id.agetxt_parent) as TextView).visibility = View.GONE
                (findCachedView(R.id.start_button1) as Button).text=getString(R.string.siguiente)

                (activity as MainActivity).addAnimToBtn(findCachedView(R.id.dec1) as ImageView)
                (activity as MainActivity).addAnimToBtn(findCachedView(R.id.dec2) as ImageView)
                (findCachedView(R.id.set_age) as TextView).text =
                    "$yearCount " + if (yearCount == 1) {
                        // Singular label only for exactly 1; zero and other counts use the plural.
                        getString(R.string.anyy)
                    } else {
                        getString(R.string.anyys)
                    }
                (activity as MainActivity).addAnimToBtn(findCachedView(R.id.dec3) as ImageView)
                (findCachedView(R.id.dec1) as ImageView).setOnClickListener {
                    // Years stay within 0..100 and months within 0..11, so months never reach a
                    // full year.
                    if (yearCount > 0) {
                        yearCount -= 1
                    }
                    (findCachedView(R.id.set_age) as TextView).text =
                        "$yearCount " + getString(if (yearCount == 1) R.string.anyy else R.string.anyys)
                    // Rechecked after every change, since both counters can reach zero together.
                    updateNextButton()
                }
                (activity as MainActivity).addAnimToBtn(findCachedView(R.id.d4) as ImageView)
                (findCachedView(R.id.dec2) as ImageView).setOnClickListener {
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
                    if (rowCount > 0) {
                        rowCount -= 1
                    }
                    (findCachedView(R.id.mon_title_set_mont) as TextView).text =
                        "$rowCount " + getString(if (rowCount == 1) R.string.mes else R.string.meses)
                    updateNextButton()
                }
                (activity as MainActivity).addAnimToBtn(findCachedView(R.id.d4) as ImageView)
                (findCachedView(R.id.f2) as ImageView).setOnClickListener {
                    if (rowCount < 11) {
                        rowCount += 1
                    }
                    (findCachedView(R.id.mon_title_set_mont) as TextView).text =
                        "$rowCount " + getString(if (rowCount == 1) R.string.mes else R.string.meses)
                    updateNextButton()
                }

            } else if (counter == 4) {

                hideDashboardViews()
                findCachedView(R.id.bg_orange_panel)!!.alpha=1.0f
                findCachedView(R.id.grey_panel)!!.visibility=View.VISIBLE
                findCachedView(R.id.sollicita_mxc)!!.visibility=View.GONE

                // The currency field is prefilled from the device locale's currency symbol. The
                // user may edit it, and the field text is what step 7 saves.
                val pricetag = Currency.getInstance(Locale.getDefault())
                (findCachedView(R.id.cur_edtxt) as EditText).setText(pricetag.symbol)
                (findCachedView(R.id.snhug) as EditText).setText(strokeWidth.toString())
                (findCachedView(R.id.snhug) as EditText).addTextChangedListener(object : TextWatcher {
                    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

                    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

                    override fun afterTextChanged(s: Editable?) {
                        // Keeps the pack price in step with the field
                        s.toString().toFloatOrNull()?.let { strokeWidth = it }
                    }
                })

            }else if (counter == 3) {
                hideDashboardViews()
                findCachedView(R.id.bg_red_panel)!!.alpha=1.0f
                findCachedView(R.id.red_panel)!!.visibility=View.VISIBLE
                (activity as MainActivity).addAnimToBtn(findCachedView(R.id.d1) as ImageView)
                (activity as MainActivity).addAnimToBtn(findCachedView(R.id.d2) as ImageView)
                (findCachedView(R.id.set_cgt) as TextView).text = itemLimit.toString()
                (activity as MainActivity).addAnimToBtn(findCachedView(R.id.dec3) as ImageView)


                (findCachedView(R.id.d1) as ImageView).setOnClickListener {
                    // Cigarettes per pack are kept within 1..100, so the count is never zero.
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
                hideDashboardViews()
                findCachedView(R.id.bg_pink_panel)!!.alpha=1.0f
                findCachedView(R.id.pnkpanel)!!.visibility=View.VISIBLE

                (activity as MainActivity).addAnimToBtn(findCachedView(R.id.dec3) as ImageView)
                (findCachedView(R.id.setter_digit) as TextView).text =
                    spanCount.toString()
                (findCachedView(R.id.d4) as ImageView).setOnClickListener {
                    // Cigarettes per day are kept within 1..100.
                    if (spanCount > 1) {
                        spanCount -= 1
                    }
                    (findCachedView(R.id.setter_digit) as TextView).text = spanCount.toString()
                    // The image is set the same whatever the count passed in.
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
}
