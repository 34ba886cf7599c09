package garrebex.daycounter.quitsmoking

import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import calendar.CalendarDay
import java.text.DecimalFormat
import java.util.Locale
import java.util.concurrent.TimeUnit
import me.bastanfar.semicirclearcprogressbar.SemiCircleArcProgressBar
import model.Relapse
import model.SmokingProfile
import org.json.JSONArray

class MenuFragment : Fragment() {
    private lateinit var settings: p1.b
    var elapsedSeconds = 0L
    var dailyCigars = 1
    var spanCount = 4
    var packPrice = 5f
    var pageSize = 20
    var columns = 5
    var dayState = SmokingProfile(null, null, null, null, null)
    val handler = Handler()

    var touchStartX = 0f
    var touchStartY = 0f

    lateinit var openDay: (ArrayList<Relapse>, CalendarDay) -> Unit

    private var currentIndex = 0

    fun saveProfile(item: SmokingProfile) {
        var allRelapses = ""
        // Quotes inside each relapse are written as the "(3p)" marker because the whole list is
        // stored as the string value of "recaidas"; parseRelapses turns the markers back into
        // quotes. An empty list gives an empty string.
        for (i in item.relapses!!.indices) allRelapses += "{(3p)id(3p):(3p)${item.relapses!![i].id}(3p),(3p)comment(3p):(3p)${item.relapses!![i].comment}(3p),(3p)time(3p):(3p)${item.relapses!![i].time}(3p),(3p)cantidad(3p):(3p)${item.relapses!![i].amount}(3p)}${if (i == item.relapses!!.size - 1) "" else ","}"
        // The outer record's values are all quoted strings, and "goals" is always saved empty.
        // This overwrites the whole "saves" preference.
        allRelapses = """{"startTime":"${item.startTime}","dailyCigars":"${item.dailyCigars}", "cigarsPerPack": "${item.cigarsPerPack}","packprice":"${item.packPrice}","yearsSmoking":"${item.yearsSmoking}","currency":"${item.currency}","goals":"","recaidas":"$allRelapses"}"""
        (activity as MainActivity).putStringPref("saves", allRelapses)
    }

    /**
     * Splits a second count into day, hour, minute and second parts, each taken as the remainder
     * of the larger unit. For example, 90061 gives "1d 1h 1m 1s".
     */
    fun formatDuration(seconds: Long): String {
        val d = TimeUnit.SECONDS.toDays(seconds).toInt()
        // Subtracting whole days keeps hours in the range 0 to 23.
        val h = TimeUnit.SECONDS.toHours(seconds) - (d * 24)
        val m = TimeUnit.SECONDS.toMinutes(seconds) - TimeUnit.SECONDS
                .toHours(seconds) * 60
        val s = TimeUnit.SECONDS.toSeconds(seconds) - TimeUnit.SECONDS
                .toMinutes(seconds) * 60
        return "${d}d ${h}h ${m}m ${s}s"
    }

    fun formatTwoDecimals(numer: Float): String {
        // DecimalFormat uses the default locale, so the grouping and decimal separators follow the
        // device settings. For example, 1234.5 shows as "1,234.50" in English.
        val formatter = DecimalFormat("#,##0.00")
        return formatter.format(numer.toDouble())
    }

    /**
     * The input is divided by 60 before the unit is chosen, and each unit string has every "8"
     * removed. For example, 150 gives h = 2.5, which falls in the second range and shows "2.50"
     * with the timeformat2 unit.
     */
    fun formatHours(hours: Float): String {
        val h = hours / 60
        val unit = when {
            h < 1 -> getString(R.string.timeformat1).replace("8", "")
            h < 24 -> getString(R.string.timeformat2).replace("8", "")
            h < (24 * 365) -> getString(R.string.timeformat3).replace("8", "")
            else -> getString(R.string.timeformat4).replace("8", "")
        }
        // These ranges must match the unit ranges above, so that the number and its label agree.
        val value = when {
            // Below 1 the shown value is h multiplied by 100, not h itself.
            h < 1 -> formatTwoDecimals(h * 100)
            h < 24 -> formatTwoDecimals(h)
            h < 24 * 365 -> formatTwoDecimals(h / 24)
            else -> formatTwoDecimals(h / (24 * 365))
        }
        return "$value $unit"
    }

    /**
     * Expects the comma-separated objects written by saveProfile, without the enclosing brackets.
     * An empty string becomes "[]" and gives an empty list. Malformed text or a missing key makes
     * JSONArray or the getters throw a JSONException.
     */
    fun parseRelapses(recaidas: String): ArrayList<Relapse> {
        val results = ArrayList<Relapse>()
        val jsonString = "[${recaidas.replace("(3p)", "\"")}]"
        val jsonArray = JSONArray(jsonString)
        for (i in 0 until jsonArray.length()) {
            val id = jsonArray.getJSONObject(i).getString("id")
            val comment = jsonArray.getJSONObject(i).getString("comment")
            val time = jsonArray.getJSONObject(i).getLong("time")
            // The amount is read from the "cantidad" key, matching the name saveProfile writes.
            val amount = jsonArray.getJSONObject(i).getLong("cantidad")
            results.add(Relapse(id, comment, time, amount))
        }
        return results
    }

    /**
     * Chooses the first milestone the elapsed time has not yet reached and shows progress toward
     * that milestone's full length. For example, 43200 seconds is 50% of the first 86400-second
     * goal.
     */
    fun updateProgress(currentSeconds: Long) {
        if (currentSeconds < 86400) {
            val percent = currentSeconds * 100f / 86400f
            // The arc is never set below 1 percent, so it is not drawn empty at the start. The
            // text below still shows the exact value.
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
            // This last branch has no upper bound, so the percent keeps rising as time passes.
            val percent = currentSeconds * 100f / (86400f * 18000f)
            requireView().findViewById<SemiCircleArcProgressBar>(R.id.progressArc).setPercent(if (percent > 1) percent.toInt() else 1)
            requireView().findViewById<TextView>(R.id.percentText).text = formatTwoDecimals(percent) + "%"
            requireView().findViewById<TextView>(R.id.goalText).text = getString(R.string.cincuenta).uppercase(Locale.getDefault())
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_menu, container, false)
    }

    override fun onPause() {
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, so the shown values are refreshed each time the fragment returns
        // to the foreground.
        checkSavesOrShow()
    }

    override fun onStop() {
        super.onStop()
        // Removes every callback and message posted to this handler, so no repeating update runs
        // while the fragment is stopped.
        handler.removeCallbacksAndMessages(null)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<RecyclerView>(R.id.recyclerView).setHasFixedSize(true)
        // The grid has a fixed 3 columns, independent of the spanCount and columns fields.
        requireView().findViewById<RecyclerView>(R.id.recyclerView).layoutManager = GridLayoutManager(context, 3)
        (activity as MainActivity).addAnimToBtn(requireView().findViewById<ImageView>(R.id.resetButton))
        requireView().findViewById<ImageView>(R.id.resetButton).setOnClickListener { onResetClick(this, it) }
        requireView().findViewById<ImageView>(R.id.lightsImage)
                .startAnimation(AnimationUtils.loadAnimation(requireContext(), R.anim.christmaslights))
        // The stars animation starts before starsPanel is hidden, so it is already set up when the
        // panel is shown later.
        animateStars()
        requireView().findViewById<RelativeLayout>(R.id.starsPanel).visibility = View.GONE
        requireView().findViewById<LinearLayout>(R.id.infoContainer).visibility = View.GONE
        requireView().findViewById<RelativeLayout>(R.id.messagePanel).visibility = View.GONE
        requireView().findViewById<RelativeLayout>(R.id.noticePanel).visibility = View.GONE
        requireView().findViewById<RelativeLayout>(R.id.offerPanel).visibility = View.GONE
        requireView().findViewById<RelativeLayout>(R.id.sharePanel).visibility = View.GONE
        // Data is loaded before the PIN prompt and before the remaining panels are hidden, so
        // those later steps see the loaded state.
        refreshData()
        showPinPrompt()
        requireView().findViewById<RelativeLayout>(R.id.goalPanel).visibility = View.GONE
        requireView().findViewById<RelativeLayout>(R.id.pinPanel).visibility = View.GONE
        requireView().findViewById<RelativeLayout>(R.id.promoPanel).visibility = View.GONE
        (activity as MainActivity).addAnimToBtn(requireView().findViewById<ImageView>(R.id.menuButton))
        requireView().findViewById<RelativeLayout>(R.id.newsPanel).visibility = View.GONE
        // The overlay is set up after all panels are hidden, so it starts from a state where every
        // panel is gone.
        setupOverlay()
        requireView().findViewById<RelativeLayout>(R.id.historyButton).setOnClickListener { onShowListClick(this, it) }
        setupRatingStars()
        // Title and subtitle come from the host activity. Like the other casts here, this requires
        // the fragment to be attached to MainActivity.
        requireView().findViewById<TextView>(R.id.titleText).text = (activity as MainActivity).getTitleText()
        requireView().findViewById<TextView>(R.id.subtitleText).text = (activity as MainActivity).getSubtitleText()
        updateChristmasLights()
    }

}
