package garrebex.daycounter.quitsmoking

import android.widget.ImageButton
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import kotlin.jvm.internal.Ref
import app.ui.MenuStore
import x5.AchievementAdapter
import x5.LogAdapter
import y5.ProfileEntry
import y5.SmokingProfile
import z5.Achievement
import z5.AchievementCategory
import z5.CalendarDay

class MenuFragment : Fragment() {
    private var cigarettesAvoided = 0f
    private var moneySaved = 0f
    private var store: MenuStore? = null

    private var menuButtonViews: ArrayList<ImageButton>? = null
    private var adapterNew: LogAdapter? = null
    private var achievementAdapter: AchievementAdapter? = null
    /**
     * The initial span count is 4.
     */
    private var logSpanCount = 4
    private val entries = ArrayList<Achievement>()
    private val doneItems = ArrayList<Achievement>()
    private val quitLog = ArrayList<Achievement>()
    private val archivedItems = ArrayList<Achievement>()
    private val archivedItems2 = ArrayList<Achievement>()
    private val achievements = ArrayList<Achievement>()
    private val achievementCategories = ArrayList<AchievementCategory>()
    /**
     * The profile starts with every field null, and price must be filled in before
     * populateAchievements runs.
     */
    private var smokingProfile = SmokingProfile(null, null, null, null, null)

    /**
     * Rebuilds every achievement list from scratch on each call, so repeated calls never leave
     * duplicates behind. Progress is a percentage truncated to Long and is not capped: it passes
     * 100 once a target is exceeded, and it can go negative if the input is negative. Zero
     * savings, zero cigarettes or zero elapsed time give 0 for every entry.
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
            .replace("€", fragment.smokingProfile.price!!)
        val i2 = fragment.getString(R.string.logrostr2)
            .replace("€", fragment.smokingProfile.price!!)
        val i3 = fragment.getString(R.string.logrostr3)
            .replace("€", fragment.smokingProfile.price!!)
        val i4 = fragment.getString(R.string.logrostr4)
            .replace("€", fragment.smokingProfile.price!!)
        val i5 = fragment.getString(R.string.logrostr5)
            .replace("€", fragment.smokingProfile.price!!)
        val i6 = fragment.getString(R.string.logrostr6)
            .replace("€", fragment.smokingProfile.price!!)

        // Money progress is moneySaved * 100 / target. For example, 15 saved against the target of
        // 10 gives 150, which counts as complete.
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
        var cont = 0
        //texto
        val listparaCelebrar = ArrayList<Achievement>()
        // This flat list must keep the same contents as the categories, because it is used for
        // both the count and the celebrations.
        fragment.achievements.clear()
        fragment.achievements.addAll(fragment.entries)
        fragment.achievements.addAll(fragment.doneItems)
        fragment.achievements.addAll(fragment.quitLog)
        fragment.achievements.addAll(fragment.archivedItems)
        fragment.achievements.addAll(fragment.archivedItems2)

        // completed achievements not yet marked as celebrated
        for (o in fragment.achievements.indices) {
            // An achievement is listed for celebration only when its progress has reached 100 and
            // the activity preference "logro" plus its key is not exactly 1f, so every key must
            // stay unique and unchanged across releases or earned achievements would be celebrated
            // again. This cast throws if the fragment is attached to any activity other than
            // MainActivity.
            if (fragment.achievements[o].progress >= 100L && ((fragment.activity as MainActivity).getPrefFloat(
                    "logro" + fragment.achievements[o].key
                ) != 1f)
            ) {
                listparaCelebrar.add(fragment.achievements[o])
            }
            // The completed count is kept apart from the celebration check, so it includes
            // achievements already celebrated. It is the figure shown as "done/total" in both
            // counters below.
            if (fragment.achievements[o].progress >= 100L) {
                cont++
            }
        }
        // requireView throws if the view has not been created yet, so this must only run while the
        // fragment's view exists.
        fragment.requireView().findViewById<TextView>(R.id.lg2).text = "$cont/${fragment.achievements.size}"
        fragment.requireView().findViewById<TextView>(R.id.progTextNew).text =
            "$cont/${fragment.achievements.size}"

        // Every achievement that is complete but not yet celebrated is handed over in a single
        // call, starting from a fresh IntRef whose value is 0.
        showAchievement(listparaCelebrar, fragment, Ref.IntRef())

        val logRecEntries = fragment.requireView().findViewById<RecyclerView>(R.id.logRecEntries)
        logRecEntries.setHasFixedSize(false)
        logRecEntries.layoutManager = LinearLayoutManager(fragment.context)
        // The adapter stays null when the fragment has no context, and the RecyclerView is then
        // left without data. It also receives the elapsed value.
        fragment.achievementAdapter = fragment.context?.let {
            AchievementAdapter(
                it,
                fragment.achievementCategories,
                elapsed.element
            )
        }
        logRecEntries.adapter = fragment.achievementAdapter

        // The log adapter is refreshed as well, but only if it already exists.
        fragment.adapterNew?.notifyDataSetChanged()
    }

    /**
     * These are process-wide fields shared by every instance, so they outlive any single fragment.
     */
    companion object {
        /**
         * This is lateinit, so reading it before it has been assigned throws.
         */
        lateinit var newQuestion: () -> Unit

        var cachedDay: CalendarDay? = null

        var startMillis: Long = 0L

        var dayCount: Int = 0

        var profileEntries: ArrayList<ProfileEntry>? = null
    }

}
