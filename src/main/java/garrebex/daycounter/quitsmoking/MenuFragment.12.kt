package garrebex.daycounter.quitsmoking

import android.widget.ImageButton
import androidx.fragment.app.Fragment
import app.ui.CalendarAdapter
import app.ui.MenuAdapter
import calendar.CalendarDay
import entries.Relapse
import tips.TipAdapter

class MenuFragment : Fragment() {
    /**
     * lateinit: reading or calling this before it is assigned throws
     * UninitializedPropertyAccessException.
     */
    lateinit var onResult: (ArrayList<Relapse>, CalendarDay) -> Unit
    private var settings: CalendarAdapter? = null
    private var content: MenuAdapter? = null
    private var profile: TipAdapter? = null
    private var buttons: ArrayList<ImageButton>? = null
    private var currentIndex = 0

    private var currency =
        ""

    // State shared by all menu screens.
    companion object {
        /**
         * Has no default value, so calling it before assignment throws.
         */
        lateinit var newQuestion: () -> Unit

        var startMillis: Long = 0L
            /**
             * Only code inside MenuFragment can change this; other classes may only read it.
             */
            private set

        var cachedDay: CalendarDay? = null

        var dayCount: Int = 0

        var achievements: ArrayList<Relapse>? = null
    }
}
