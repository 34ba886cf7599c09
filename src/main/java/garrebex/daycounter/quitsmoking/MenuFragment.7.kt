package garrebex.daycounter.quitsmoking

import adapters.LogAdapter
import adapters.TipAdapter
import android.annotation.SuppressLint
import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.VibrationEffect
import android.os.Vibrator
import android.view.animation.AnimationUtils
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import data.Relapse
import data.SmokingProfile
import java.util.Calendar
import java.util.concurrent.TimeUnit
import kotlin.jvm.internal.Ref
import model.Achievement
import model.CalendarDay
import model.ProgressEntry
import org.json.JSONArray
import resources.ResourceIds
import app.ui.CalendarAdapter
import app.ui.MenuAdapter
import y4.t_2

class MenuFragment : Fragment() {


    private var currentIndex = 0
    private var elapsedSeconds = 0L
    private var adapter: LogAdapter? = null
    private var spanCount = 4
    private var pageSize = 20
    private var currentPage = 1
    private var visibleThreshold = 5
    private var scaleStep = 5f
    private val capabilities = ArrayList<Achievement>()
    private var dayState = SmokingProfile(null, null, null, null, null)
    private val handler = Handler()

    companion object {
        var selectedDate = null as CalendarDay?
    }

    private lateinit var buttons: ArrayList<ImageButton>
    private var store = null as CalendarAdapter?
    private var settings = null as MenuAdapter?
    private var tipAdapter: TipAdapter? = null
    lateinit var onResult: (ArrayList<Relapse>, CalendarDay) -> Unit

    @SuppressLint("SetTextI18n")
    fun refreshDashboard() {
        //TOTAL CICARROS
        var savesArrayJson = "[" + (activity as MainActivity).getPrefString("saves") + "]"
        var saves = JSONArray(savesArrayJson)
        // Each entry overwrites every field of dayState, so only the last saved entry is shown.
        for(i in 0 until saves.length()) {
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


            dayState.relapses = parseRelapses(recaidas)


        }
        // This requires at least one save. Otherwise the !! on yearsSmoking throws
        // NullPointerException.
        requireView().findViewById<TextView>(ResourceIds.yearsSmokingText).setText(formatTwoDecimals(dayState.yearsSmoking!!))
        // Cigarettes over the smoking years, divided by pack size and multiplied by pack price.
        // For example, 10 a day for 2 years at 20 per pack and 5.0 per pack gives 10*730/20*5 =
        // 1825.00. A cigarettesPerPack of zero gives an infinite float here rather than an
        // exception.
        requireView().findViewById<TextView>(ResourceIds.moneySpentText).setText(formatTwoDecimals(dayState.dailyCigars!!*(dayState.yearsSmoking!!*365f)/dayState.cigarsPerPack!!*dayState.packPrice!!)+" "+dayState.currency)
        // Each cigarette counts as 11 minutes, and the extra *100 scales that total into the unit
        // formatDuration takes. For example, 10 a day for 1 year gives 10*365*11*100 = 4,015,000.
        requireView().findViewById<TextView>(ResourceIds.lifeLostText).setText(formatDuration((dayState.dailyCigars!!*(dayState.yearsSmoking!!*365f)*11f*100).toLong()))
        // The total is truncated to Int, and any fraction from the years value is dropped.
        requireView().findViewById<TextView>(ResourceIds.cigarettesSmokedText).setText((dayState.dailyCigars!!*(dayState.yearsSmoking!!*365f)).toInt().toString())

        setupCalendar()
        val currentCalendar = Calendar.getInstance()
        // selectedDate lives in the companion, so a date chosen earlier survives this refresh and
        // is only defaulted to today when unset. Calendar.MONTH is zero-based.
        if(selectedDate == null){
            selectedDate = CalendarDay(
                day = currentCalendar[Calendar.DAY_OF_MONTH].toString(),
                month = currentCalendar[Calendar.MONTH],
                year = currentCalendar[Calendar.YEAR],
                sameMonth = true
            )
        }
        loadTodayAchievements()
        // These are projected minutes at 11 per cigarette. For example, 10 a day over a week gives
        // 10*7*11 = 770, which formatHours receives.
        requireView().findViewById<TextView>(ResourceIds.timeWeekText).setText(formatHours(dayState.dailyCigars!!*7f*11f))
        requireView().findViewById<TextView>(ResourceIds.timeMonthText).setText(formatHours(dayState.dailyCigars!!*30f*11f))
        requireView().findViewById<TextView>(ResourceIds.timeHalfYearText).setText(formatHours(dayState.dailyCigars!!*182.5f*11f))
        requireView().findViewById<TextView>(ResourceIds.timeYearText).setText(formatHours(dayState.dailyCigars!!*365f*11f))
        requireView().findViewById<TextView>(ResourceIds.timeFiveYearsText).setText(formatHours(dayState.dailyCigars!!*1825f*11f))
        requireView().findViewById<TextView>(ResourceIds.timeTenYearsText).setText(formatHours(dayState.dailyCigars!!*3650f*11f))
        // Money projections use the same per-pack price as the total above, scaled by the day
        // count (7, 30, 182.5, 365, 1825 or 3650).
        requireView().findViewById<TextView>(ResourceIds.moneyWeekText).setText(formatTwoDecimals(dayState.dailyCigars!!*7f/dayState.cigarsPerPack!!*dayState.packPrice!!)+" "+dayState.currency)
        requireView().findViewById<TextView>(ResourceIds.moneyMonthText).setText(formatTwoDecimals(dayState.dailyCigars!!*30f/dayState.cigarsPerPack!!*dayState.packPrice!!)+" "+dayState.currency)
        requireView().findViewById<TextView>(ResourceIds.moneyHalfYearText).setText(formatTwoDecimals(dayState.dailyCigars!!*182.5f/dayState.cigarsPerPack!!*dayState.packPrice!!)+" "+dayState.currency)
        requireView().findViewById<TextView>(ResourceIds.moneyYearText).setText(formatTwoDecimals(dayState.dailyCigars!!*365f/dayState.cigarsPerPack!!*dayState.packPrice!!)+" "+dayState.currency)
        requireView().findViewById<TextView>(ResourceIds.moneyFiveYearsText).setText(formatTwoDecimals(dayState.dailyCigars!!*1825f/dayState.cigarsPerPack!!*dayState.packPrice!!)+" "+dayState.currency)
        requireView().findViewById<TextView>(ResourceIds.moneyTenYearsText).setText(formatTwoDecimals(dayState.dailyCigars!!*3650f/dayState.cigarsPerPack!!*dayState.packPrice!!)+" "+dayState.currency)

        //Mejoras Salud
        val entries = arrayListOf<ProgressEntry>()
        // The last argument is the threshold in hours after the start. Expressions like 2*7*24 are
        // whole weeks, so 2*7*24 = 336 hours.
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
            // Sorting by millis and taking the last element picks the most recent relapse. The
            // list is non-empty here, so the index size-1 is valid.
            dayState.relapses!!.sortedBy { it.millis }[dayState.relapses!!.size-1].millis
        }else dayState.startTime!!
        // A LongRef is a shared mutable box. The click handlers and DataLoader all receive the
        // same holder, so a change by one is seen by the others.
        val secondsDiff = Ref.LongRef()
        // This is whole seconds since the effective start. It is negative if the start lies in the
        // future.
        secondsDiff.element = (System.currentTimeMillis()- effectiveStart)/1000

        val dayRecord = requireView().findViewById<RecyclerView>(ResourceIds.healthRecyclerView)
        dayRecord.setHasFixedSize(false)
        dayRecord.layoutManager = LinearLayoutManager(context)
        // The adapter is built with the elapsed seconds taken at this moment.
        adapter = if (context != null) LogAdapter(requireContext(), entries, secondsDiff.element) else null
        dayRecord.adapter = adapter
        adapter?.notifyDataSetChanged()

        val shake = AnimationUtils.loadAnimation(requireContext(), R.anim.fadein)
        val shakex = AnimationUtils.loadAnimation(requireContext(), R.anim.zoom_in)

        (activity as MainActivity).addAnimToBtn(requireView().findViewById<LinearLayout>(ResourceIds.secondIntroButton))

        (activity as MainActivity).addAnimToBtn(requireView().findViewById<LinearLayout>(ResourceIds.introButton))

        requireView().findViewById<LinearLayout>(ResourceIds.introButton).setOnClickListener{v -> showIntroAnimation(this@MenuFragment, shake, shakex, secondsDiff, v)}
        requireView().findViewById<LinearLayout>(ResourceIds.secondIntroButton).setOnClickListener { v-> showSecondIntroAnimation(this@MenuFragment, shake, shakex, v) }


        val status = t_2()
        // Callbacks from a previous refresh are cleared first so that repeated calls don't stack
        // several loaders.
        handler.removeCallbacksAndMessages(null)
        // A delay of 0 still posts the loader to the handler's queue, so it runs after this method
        // returns.
        handler.postDelayed(DataLoader(secondsDiff, this@MenuFragment, entries, status), 0)

    }

    /**
     * API 26 and above needs a VibrationEffect, and older releases use the deprecated duration
     * overload. The cast fails if the fragment has no context.
     */
    fun Fragment.vibrate(vibTime:Long){
        val v = context?.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
        if (Build.VERSION.SDK_INT >= 26) {
            v.vibrate(VibrationEffect.createOneShot(vibTime, VibrationEffect.DEFAULT_AMPLITUDE))
        } else {
            v.vibrate(vibTime)
        }
    }

    @SuppressLint("SetTextI18n")
    fun formatElapsed(seconds: Long): Int {
        val d = TimeUnit.SECONDS.toDays(seconds).toInt()
        // Hours are computed modulo a day by subtracting whole days, so the value is 0 to 23.
        val h = TimeUnit.SECONDS.toHours(seconds) - TimeUnit.DAYS.toHours(d.toLong())
        val min = (TimeUnit.SECONDS.toMinutes(seconds) - TimeUnit.HOURS.toMinutes(TimeUnit.SECONDS.toHours(seconds)))
        val sec = (TimeUnit.SECONDS.toSeconds(seconds) - TimeUnit.MINUTES.toSeconds(TimeUnit.SECONDS.toMinutes(seconds)))

        requireView().findViewById<TextView>(ResourceIds.daysText).setText(d.toString())
        requireView().findViewById<TextView>(ResourceIds.hoursText).setText(h.toString())
        // Minutes and seconds are zero-padded to two digits, while days and hours are not padded.
        requireView().findViewById<TextView>(ResourceIds.minutesText).setText(if (min < 10) "0$min" else "$min")
        requireView().findViewById<TextView>(ResourceIds.secondsText).setText(if (sec < 10) "0$sec" else "$sec")

        return d
    }

}
