package garrebex.daycounter.quitsmoking

import android.graphics.Color
import android.os.Handler
import android.view.animation.AnimationUtils
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import java.util.Calendar
import kotlin.jvm.internal.Ref
import nl.dionsegijn.konfetti.KonfettiView
import nl.dionsegijn.konfetti.models.Shape
import nl.dionsegijn.konfetti.models.Size
import org.json.JSONArray
import app.ui.AppsAdapter
import app.ui.CalendarAdapter
import w5.ResourceIds
import x5.LogAdapter
import x5.TipAdapter
import y5.SmokeRecord
import y5.SmokingProfile
import y5.Tip
import z5.Achievement
import z5.AppInfo
import z5.CalendarDay

class MenuFragment : Fragment() {
    private var touchStartX = 0f
    private var touchStartY = 0f
    private var appsAdapter: AppsAdapter? = null
    private var calendarAdapter: CalendarAdapter? = null
    private var tipAdapter: TipAdapter? = null
    private var starButtons: ArrayList<ImageButton>? = null
    private var currentIndex = 0
    private var lastTime = 0L
    private var logAdapter: LogAdapter? = null
    private var goodRating = 4
    private var maxRating = 5
    private val achievements = ArrayList<Achievement>()
    private var profile = SmokingProfile(null, null, null, null, null)
    private val handler = Handler()

    companion object {
        lateinit var newQuestion: () -> Unit
        var selectedDay: CalendarDay? = null
        var savedTime: Long = 0L
        var savedCount: Int = 0
        var savedRecords: ArrayList<SmokeRecord>? = null
    }

    private fun onRestoreClicked() {
        (findCachedViewById(ResourceIds.startChoiceLayout) as RelativeLayout).visibility = android.view.View.GONE
        restoreData()
    }

    private fun onPinSixClicked(pass: Ref.ObjectRef<String>) {
        enterPinDigit(pass, 6, false)
    }

    // Shows the pending achievements one after another, starting at index.
    private fun showNextAchievement(list: ArrayList<Achievement>?, index: Ref.IntRef) {
        // With an empty list, the overlay is simply hidden and nothing is recorded.
        if (list!!.size > 0) {
            // Confetti starts 200 ms after the card, so the layout is visible and has its width
            // when the emitter spans it. The emitter runs from 50 px left of the view to 50 px
            // right of it, just above the top edge.
            Handler().postDelayed({
                val konfetti = ResourceIds.konfettiView
                (findCachedViewById(konfetti) as KonfettiView).build()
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
                    .setPosition(-50.0f, (findCachedViewById(konfetti) as KonfettiView).width + 50.0f, -50.0f, -50.0f)
                    .streamFor(60, 3000L)
            }, 200L)
            val layout = ResourceIds.achievementLayout
            (findCachedViewById(layout) as RelativeLayout)
                .startAnimation(AnimationUtils.loadAnimation(requireContext(), R.anim.fadein))
            (findCachedViewById(layout) as RelativeLayout).visibility = android.view.View.VISIBLE
            (findCachedViewById(ResourceIds.achievementCard) as LinearLayout)
                .startAnimation(AnimationUtils.loadAnimation(requireContext(), R.anim.zoom_in))
            (findCachedViewById(ResourceIds.achievementImage) as ImageView).setImageResource(list[index.element].image)
            val title = ResourceIds.achievementTitle
            (findCachedViewById(title) as TextView).text = list[index.element].title
            (findCachedViewById(ResourceIds.achievementDescription) as TextView).text = list[index.element].description
            // An empty title hides the title view. The view is never made visible again here, so a
            // later achievement with a title stays hidden too.
            if (list[index.element].title == "") {
                (findCachedViewById(title) as TextView).visibility = android.view.View.GONE
            }
            val button = ResourceIds.achievementButton
            (findCachedViewById(button) as Button).setOnClickListener {
                // `index` was advanced before this tap, so this tests whether an unshown entry
                // remains. The bound check `list[index]` in the recursive call relies on it.
                if (list.size > index.element) {
                    showNextAchievement(list, index)
                } else {
                    (findCachedViewById(ResourceIds.achievementLayout) as RelativeLayout).visibility = android.view.View.GONE
                    // Every achievement in the list is marked as seen, even ones skipped by
                    // closing early. They are stored as float 1.0 under "logro" plus the id.
                    val size = list.size
                    for (i in 0 until size) {
                        (activity as MainActivity).saveFloat("logro" + list[i].id, 1.0f)
                    }
                }
            }
            (activity as MainActivity).addAnimToBtn(findCachedViewById(button) as Button)
            val mainActivity = activity as MainActivity
            val close = ResourceIds.achievementClose
            mainActivity.addAnimToBtn(findCachedViewById(close) as TextView)
            (findCachedViewById(close) as TextView).setOnClickListener {
                (findCachedViewById(ResourceIds.achievementLayout) as RelativeLayout).visibility = android.view.View.GONE
                // Closing marks every achievement in the list as seen, including ones that were
                // never shown.
                val size = list.size
                for (i in 0 until size) {
                    (activity as MainActivity).saveFloat("logro" + list[i].id, 1.0f)
                }
            }
            // The index is advanced only after both click listeners are installed. They read
            // `index.element` when clicked, so they see the already-advanced value.
            index.element++
        } else {
            (findCachedViewById(ResourceIds.achievementLayout) as RelativeLayout).visibility = android.view.View.GONE
        }
    }

    private fun onNewStartClicked() {
        (findCachedViewById(ResourceIds.startChoiceLayout) as RelativeLayout).visibility = android.view.View.GONE
        showWelcome()
    }

    private fun onPinSevenClicked(pass: Ref.ObjectRef<String>) {
        enterPinDigit(pass, 7, false)
    }

    private fun animateSparkles() {
        val animation = AnimationUtils.loadAnimation(requireContext(), R.anim.star)
        // Three animations are shared across six sparkles, two per animation, so each pair
        // twinkles in sync. Each animation gets a random duration from 500 to 1000 ms.
        animation.duration = (500L..1000L).random()
        val animation1 = AnimationUtils.loadAnimation(requireContext(), R.anim.star)
        animation1.duration = (500L..1000L).random()
        val animation2 = AnimationUtils.loadAnimation(requireContext(), R.anim.star)
        animation2.duration = (500L..1000L).random()
        (findCachedViewById(ResourceIds.sparkle1) as ImageView).startAnimation(animation)
        (findCachedViewById(ResourceIds.sparkle2) as ImageView).startAnimation(animation1)
        (findCachedViewById(ResourceIds.sparkle3) as ImageView).startAnimation(animation2)
        (findCachedViewById(ResourceIds.sparkle4) as ImageView).startAnimation(animation)
        (findCachedViewById(ResourceIds.sparkle5) as ImageView).startAnimation(animation1)
        (findCachedViewById(ResourceIds.sparkle6) as ImageView).startAnimation(animation2)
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
        vibrate(this, 55L)
        if (delete) {
            pass.element = pass.element.dropLast(1)
        } else if (pass.element.length < 4) {
            pass.element = pass.element + digit
        }
        // Dot k is filled while at least k digits are entered. For example, "12" fills dots 1 and
        // 2 and clears dots 3 and 4.
        if (pass.element.length > 0) {
            (findCachedViewById(ResourceIds.pinDot1) as ImageView).setImageResource(R.drawable.filledcircle)
        } else {
            (findCachedViewById(ResourceIds.pinDot1) as ImageView).setImageResource(R.drawable.circle)
        }
        if (pass.element.length > 1) {
            (findCachedViewById(ResourceIds.pinDot2) as ImageView).setImageResource(R.drawable.filledcircle)
        } else {
            (findCachedViewById(ResourceIds.pinDot2) as ImageView).setImageResource(R.drawable.circle)
        }
        if (pass.element.length > 2) {
            (findCachedViewById(ResourceIds.pinDot3) as ImageView).setImageResource(R.drawable.filledcircle)
        } else {
            (findCachedViewById(ResourceIds.pinDot3) as ImageView).setImageResource(R.drawable.circle)
        }
        // The check runs only once all four digits are in. The comparison is against the saved
        // "PIN" string as stored, so a saved PIN of a different length never matches.
        if (pass.element.length > 3) {
            if (pass.element == (activity as MainActivity).loadString("PIN")) {
                (findCachedViewById(ResourceIds.pinLayout) as RelativeLayout).visibility = android.view.View.GONE
                (findCachedViewById(ResourceIds.mainLayout) as RelativeLayout).visibility = android.view.View.VISIBLE
            } else {
                // On a wrong PIN, the entry is reset so the next digit starts a fresh attempt. The
                // longer 500 ms vibration marks the failure, compared with 55 ms per key.
                pass.element = ""
                (findCachedViewById(ResourceIds.pinDots) as LinearLayout)
                    .startAnimation(AnimationUtils.loadAnimation(requireContext(), R.anim.shake))
                (findCachedViewById(ResourceIds.pinDot1) as ImageView).setImageResource(R.drawable.circle)
                (findCachedViewById(ResourceIds.pinDot2) as ImageView).setImageResource(R.drawable.circle)
                (findCachedViewById(ResourceIds.pinDot3) as ImageView).setImageResource(R.drawable.circle)
                (findCachedViewById(ResourceIds.pinDot4) as ImageView).setImageResource(R.drawable.circle)
                vibrate(this, 500L)
            }
        }
    }

    private fun onStatsClicked() {
        showStats()
    }

    private fun checkSaves() {
        val layout = ResourceIds.splashLayout
        // Saves are checked only when the splash is no longer showing. An empty "saves" string
        // counts as first run and leads to the welcome screen.
        if ((findCachedViewById(layout) as RelativeLayout).visibility != android.view.View.VISIBLE) {
            if ((activity as MainActivity).loadString("saves") == "") {
                showWelcome()
            } else {
                (findCachedViewById(layout) as RelativeLayout).visibility = android.view.View.GONE
                loadSaves()
            }
        }
    }

    private fun onTipsClicked() {
        showTips()
    }

    private fun showRating() {
        (findCachedViewById(ResourceIds.contentLayout) as LinearLayout).visibility = android.view.View.VISIBLE
        (findCachedViewById(ResourceIds.completedLayout) as LinearLayout).visibility = android.view.View.GONE
        // A stored "rated" value of exactly 5.0 hides the rating row for good. Any other value,
        // including none, shows the stars again.
        if ((activity as MainActivity).loadFloat("rated") != 5.0f) {
            (findCachedViewById(ResourceIds.mstar1) as ImageButton).setOnClickListener { rate(1) }
            (findCachedViewById(ResourceIds.mstar2) as ImageButton).setOnClickListener { rate(2) }
            (findCachedViewById(ResourceIds.mstar3) as ImageButton).setOnClickListener { rate(3) }
            (findCachedViewById(ResourceIds.mstar4) as ImageButton).setOnClickListener { rate(4) }
            (findCachedViewById(ResourceIds.mstar5) as ImageButton).setOnClickListener { rate(5) }
            // The star order in this list matches the rating value minus one.
            starButtons = ArrayList()
            starButtons = arrayListOf(
                findCachedViewById(ResourceIds.mstar1) as ImageButton,
                findCachedViewById(ResourceIds.mstar2) as ImageButton,
                findCachedViewById(ResourceIds.mstar3) as ImageButton,
                findCachedViewById(ResourceIds.mstar4) as ImageButton,
                findCachedViewById(ResourceIds.mstar5) as ImageButton
            )
            (findCachedViewById(ResourceIds.ratingLayout) as LinearLayout).visibility = android.view.View.VISIBLE
        } else {
            (findCachedViewById(ResourceIds.ratingLayout) as LinearLayout).visibility = android.view.View.GONE
        }
    }

    // Collects the records that fall on the selected calendar day.
    private fun showSelectedDayRecords() {
        // A record matches when its day of month, month and year in the device's time zone equal
        // the selected day. `Calendar.MONTH` is zero-based, so `selectedDay.month` is compared on
        // that same scale.
        val list = ArrayList<SmokeRecord>()
        val size = profile.records!!.size
        for (i in 0 until size) {
            val instance = Calendar.getInstance()
            instance.timeInMillis = profile.records!![i].time
            val day = instance.get(Calendar.DAY_OF_MONTH)
            // This throws if no day is selected or the profile has no records.
            if (day == selectedDay!!.day.toInt()) {
                if (selectedDay!!.month == instance.get(Calendar.MONTH)) {
                    if (selectedDay!!.year == instance.get(Calendar.YEAR)) {
                        list.add(profile.records!![i])
                    }
                }
            }
        }
        showDayRecords(list, selectedDay!!)
    }

    private fun showTips() {
        val layout = ResourceIds.tipsLayout
        (findCachedViewById(layout) as RelativeLayout)
            .startAnimation(AnimationUtils.loadAnimation(requireContext(), R.anim.fadein))
        (findCachedViewById(layout) as RelativeLayout).visibility = android.view.View.VISIBLE
        val scroll = ResourceIds.tipsScroll
        (findCachedViewById(scroll) as ScrollView)
            .startAnimation(AnimationUtils.loadAnimation(requireContext(), R.anim.zoom_in))
        (findCachedViewById(scroll) as ScrollView).scrollY = 0
        val close = ResourceIds.tipsClose
        (findCachedViewById(close) as ImageView).setOnClickListener {
            (findCachedViewById(ResourceIds.tipsLayout) as RelativeLayout).visibility = android.view.View.GONE
        }
        val animation = AnimationUtils.loadAnimation(requireContext(), R.anim.fadein)
        (findCachedViewById(close) as ImageView).visibility = android.view.View.INVISIBLE
        // The close button fades in 300 ms after the panel, so it appears once the zoom-in has
        // settled.
        animation.startOffset = 300L
        (findCachedViewById(close) as ImageView).startAnimation(animation)
        (findCachedViewById(close) as ImageView).visibility = android.view.View.VISIBLE
        val list = ArrayList<Tip>()
        // This builds tip keys "consejo1" to "consejo33". The upper bound 34 is excluded.
        for (i in 1 until 34) {
            list.add(Tip("consejo$i"))
        }
        val tipsList = ResourceIds.tipsList
        (findCachedViewById(tipsList) as RecyclerView).setHasFixedSize(false)
        val view = findCachedViewById(tipsList) as RecyclerView
        view.layoutManager = LinearLayoutManager(context)
        // Without a context the adapter is null, and the list is left empty.
        tipAdapter = if (context != null) {
            TipAdapter(requireContext(), list)
        } else {
            null
        }
        (findCachedViewById(tipsList) as RecyclerView).adapter = tipAdapter
        logAdapter?.notifyDataSetChanged()
    }

    private fun loadApps(json: String) {
        val list = ArrayList<AppInfo>()
        // This throws a JSON exception on malformed input or on any entry missing "title",
        // "image", "BitlyLink" or "appId". Only "imglink" may be absent, and it defaults to "".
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
            app.image = image
            app.bitlyLink = bitlyLink
            app.appId = appId
            app.imgLink = imgLink
            // This app's own id is left out, so it does not list itself among the other apps.
            if (appId != "garrebex.daycounter.quitsmoking") {
                list.add(app)
            }
        }
        val context = context
        // `context` is read once into a local, so the null check and the constructor see the same
        // value.
        appsAdapter = if (context != null) {
            AppsAdapter(context, activity as MainActivity, list)
        } else {
            null
        }
        (findCachedViewById(ResourceIds.appsList) as RecyclerView).adapter = appsAdapter
        appsAdapter?.notifyDataSetChanged()
    }
}
