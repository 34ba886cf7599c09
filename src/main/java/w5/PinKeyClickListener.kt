package w5

import android.view.View
import garrebex.daycounter.quitsmoking.MenuFragment
import kotlin.jvm.internal.Ref

/**
 * Click listener of PIN key 1 in the PIN settings; it shares the overlay's entry state.
 */
class PinKeyClickListener(
    private val fragment: MenuFragment,
    private val pass: Ref.ObjectRef<String>,
    private val isChangingPass: Ref.BooleanRef,
    private val step: Ref.IntRef,
    private val passAux: Ref.ObjectRef<String>
) : View.OnClickListener {
    /**
     * Forwards to MenuFragment.onPinChangeClick. The Ref boxes are shared, so changes to the PIN
     * state made here or in the overlay are seen by both.
     */
    override fun onClick(view: View) {
        MenuFragment.onPinChangeClick(fragment, pass, isChangingPass, step, passAux, view)
    }
}
