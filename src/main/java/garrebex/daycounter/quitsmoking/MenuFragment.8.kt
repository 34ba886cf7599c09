package garrebex.daycounter.quitsmoking

import androidx.fragment.app.Fragment

/**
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
class MenuFragment : Fragment() {

    /**
     * Resets the stored achievement ("logro") and notification ("noti") progress values
     * to -1 through [MainActivity.storeFloatPref].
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

}
