package garrebex.daycounter.quitsmoking

import android.graphics.Color
import android.os.Handler
import android.view.View
import android.view.animation.AnimationUtils
import android.widget.DatePicker
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.TimePicker
import androidx.fragment.app.Fragment
import java.text.DateFormat
import java.util.ArrayList
import java.util.Calendar
import java.util.Locale
import java.util.UUID
import kotlin.jvm.internal.Ref
import app.ui.CalendarAdapter
import app.ui.MenuAdapter
import w5.PinKeyClickListener
import w5.ResourceIds
import y5.Relapse
import y5.SmokingProfile
import z5.Achievement
import z5.CalendarDay

class MenuFragment : Fragment() {

    private var dayState: SmokingProfile = SmokingProfile(null, null, null, null, null)
    private val archivedItems = ArrayList<Achievement>()
    private lateinit var settings: CalendarAdapter
    private lateinit var store: MenuAdapter
    lateinit var onResult: (ArrayList<Relapse>, CalendarDay) -> Unit
    private val handler = Handler()
    private val allAchievements = ArrayList<Achievement>()
    private var touchStartX = 0f
    private var touchStartY = 0f
    private var pageSize = 20


    companion object {
        private var lastClickTime: Long = 0
        private var selectedDate : CalendarDay? = null

        private fun onPinChangeClick(
            fragment: MenuFragment,
            pass: Ref.ObjectRef<String>,
            isChangingPass: Ref.BooleanRef,
            step: Ref.IntRef,
            passAux: Ref.ObjectRef<String>,
            view: View
        ) {
            handlePinDigit(fragment, pass, isChangingPass, step, passAux, 1, false)
        }

        private fun onPinSetClick(
            fragment: MenuFragment,
            pass: Ref.ObjectRef<String>,
            isChangingPass: Ref.BooleanRef,
            step: Ref.IntRef,
            passAux: Ref.ObjectRef<String>,
            view: View
        ) {
            handlePinDigit(fragment, pass, isChangingPass, step, passAux, 0, true)
        }

        private fun onDecrementCigars(smokedCigars: Ref.IntRef, fragment: MenuFragment, view: View) {
            // The count is kept within 1..99. Minus stops at 1 and plus stops at 99, so a relapse
            // always records at least one cigar.
            if (smokedCigars.element > 1) smokedCigars.element--
            fragment.requireView().findViewById<TextView>(ResourceIds.cigarsCountText)
                .text = smokedCigars.element.toString()
        }

        private fun onIncrementCigars(smokedCigars: Ref.IntRef, fragment: MenuFragment, view: View) {
            if (smokedCigars.element < 99) smokedCigars.element++
            fragment.requireView().findViewById<TextView>(ResourceIds.cigarsCountText)
                .text = smokedCigars.element.toString()
        }

        private fun onShowPinOverlay(fragment: MenuFragment, view: View) {
            fragment.requireView().findViewById<RelativeLayout>(ResourceIds.lockHintLayout).clearAnimation()
            fragment.requireView().findViewById<RelativeLayout>(ResourceIds.lockHintLayout).visibility = View.GONE
            // The overlay dims the screen with a translucent black background before fading in.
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
            // isChangingPass, pass, passAux and step are fresh Ref holders for each overlay
            // opening. Every key listener below shares these same instances, so digits typed in
            // one session never carry over to the next.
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
            // The PIN buffers start empty, and the digit handlers append to them, so they must not
            // be left null.
            pass.element = ""
            val passAux = Ref.ObjectRef<String>()
            passAux.element = ""
            val step = Ref.IntRef()

            fragment.requireView().findViewById<LinearLayout>(ResourceIds.pinKeypadLayout).visibility = View.VISIBLE
            fragment.requireView().findViewById<LinearLayout>(ResourceIds.pinExtraLayout).visibility = View.GONE

// Cambiar texto dinámicamente según si hay PIN guardado
            val savedPin = (fragment.activity as MainActivity).getPrefString("PIN")
            // A missing or empty stored PIN means none has been set yet. The title then asks the
            // user to choose one and the option text is shown. Otherwise the user must enter the
            // existing PIN and the option text is hidden while keeping its space in the layout.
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

            // The action button starts handlePinDigit with mode 0 and the flag true. The mode-1,
            // false variant is onPinChangeClick.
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

            // Key 1 uses a listener object while the other keys use lambdas. All of them receive
            // the same shared Ref state.
            fragment.requireView().findViewById<TextView>(ResourceIds.pinKey1)
                .setOnClickListener(PinKeyClickListener(fragment, pass, isChangingPass, step, passAux))
            fragment.requireView().findViewById<TextView>(ResourceIds.pinKey2)
                .setOnClickListener { onPinDigit2(fragment, pass, isChangingPass, step, passAux, it) }
            fragment.requireView().findViewById<TextView>(ResourceIds.pinKey3)
                .setOnClickListener { onPinDigit3(fragment, pass, isChangingPass, step, passAux, it) }
            fragment.requireView().findViewById<TextView>(ResourceIds.pinKey4)
                .setOnClickListener { onPinDigit4(fragment, pass, isChangingPass, step, passAux, it) }
            fragment.requireView().findViewById<TextView>(ResourceIds.pinKey5)
                .setOnClickListener { onPinDigit5(fragment, pass, isChangingPass, step, passAux, it) }
            fragment.requireView().findViewById<TextView>(ResourceIds.pinKey6)
                .setOnClickListener { onPinDigit6(fragment, pass, isChangingPass, step, passAux, it) }
            fragment.requireView().findViewById<TextView>(ResourceIds.pinKey7)
                .setOnClickListener { onPinDigit7(fragment, pass, isChangingPass, step, passAux, it) }
            fragment.requireView().findViewById<TextView>(ResourceIds.pinKey8)
                .setOnClickListener { onPinDigit8(fragment, pass, isChangingPass, step, passAux, it) }
            fragment.requireView().findViewById<TextView>(ResourceIds.pinKey9)
                .setOnClickListener { onPinDigit9(fragment, pass, isChangingPass, step, passAux, it) }
            fragment.requireView().findViewById<TextView>(ResourceIds.pinKey0)
                .setOnClickListener { onPinDigit0(fragment, pass, isChangingPass, step, passAux, it) }
        }

        private fun onConfirmRecord(
            tiempoSeleccionado: Ref.LongRef,
            fragment: MenuFragment,
            smokedCigars: Ref.IntRef,
            view: View
        ) {
            // Zero means no time was chosen, and it falls back to now. That fallback passes the
            // future check below and is then only compared against the quit date.
            if (tiempoSeleccionado.element == 0L) {
                tiempoSeleccionado.element = System.currentTimeMillis()
            }
            // A relapse may be neither in the future nor before the quit date
            val errorText: TextView
            val errorMessage: Int
            if (tiempoSeleccionado.element > System.currentTimeMillis()) {
                fragment.requireView().findViewById<TextView>(ResourceIds.recordErrorText).visibility = View.VISIBLE
                fragment.requireView().findViewById<TextView>(ResourceIds.recordErrorText).startAnimation(
                    AnimationUtils.loadAnimation(fragment.requireContext(), R.anim.popin)
                )
                errorText = fragment.requireView().findViewById(ResourceIds.recordErrorText)
                errorMessage = R.string.recerr1
            } else {
                // Reached only when the time is not in the future. Times at or after the quit date
                // are accepted, and equality counts as valid. quitDate and relapses are forced
                // with !!, so the profile must already hold both before a record can be confirmed,
                // or this throws.
                if (tiempoSeleccionado.element >= fragment.dayState.quitDate!!) {
                    (fragment.activity as MainActivity).onRecordConfirmed(fragment.requireContext())
                    fragment.requireView().findViewById<RelativeLayout>(ResourceIds.recordPanel).startAnimation(
                        AnimationUtils.loadAnimation(fragment.requireContext(), R.anim.fadeout)
                    )
                    fragment.requireView().findViewById<RelativeLayout>(ResourceIds.recordPanel).visibility = View.GONE
                    val profile = fragment.dayState
                    val relapses = profile.relapses!!
                    // The id is "re" plus a random UUID, so two relapses with the same time, note
                    // and count still stay distinct entries in the list.
                    relapses.add(
                        Relapse(
                            "re" + UUID.randomUUID(),
                            fragment.requireView().findViewById<EditText>(ResourceIds.recordNoteInput).text.toString(),
                            tiempoSeleccionado.element,
                            smokedCigars.element
                        )
                    )
                    // The relapse is appended to the live profile list before saving, so the
                    // in-memory profile and the stored one match when updateViews runs. The note
                    // is cleared only after the entry has captured its text.
                    fragment.saveProfile(profile)
                    fragment.updateViews()
                    fragment.requireView().findViewById<EditText>(ResourceIds.recordNoteInput).setText("")
                    fragment.onRecordAdded()
                    // Returns early so the shared error text at the end is set only on the two
                    // failure paths.
                    return
                }
                fragment.requireView().findViewById<TextView>(ResourceIds.recordErrorText).visibility = View.VISIBLE
                fragment.requireView().findViewById<TextView>(ResourceIds.recordErrorText).startAnimation(
                    AnimationUtils.loadAnimation(fragment.requireContext(), R.anim.popin)
                )
                errorText = fragment.requireView().findViewById(ResourceIds.recordErrorText)
                errorMessage = R.string.relaperr2
            }
            // Both failure branches assign errorText and errorMessage, which lets the message be
            // set once here. The error view is made visible and animated before its text changes.
            errorText.text = fragment.getString(errorMessage)
        }

        private fun onHideOverlay(fragment: MenuFragment, view: View) {
            fragment.requireView().findViewById<RelativeLayout>(ResourceIds.pinOverlay).startAnimation(
                AnimationUtils.loadAnimation(fragment.requireContext(), R.anim.fadeout)
            )
            fragment.requireView().findViewById<RelativeLayout>(ResourceIds.pinOverlay).visibility = View.GONE
        }

        private fun onShowDatePicker(fragment: MenuFragment, tiempoSeleccionado: Ref.LongRef, view: View) {
            val calPicker = Calendar.getInstance()
            // The picker always reopens on today's date, whatever time was selected before.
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

            // step starts at 0 for each opening. onDateStepNext moves through the date and time
            // stages using it, and the time picker starts hidden.
            val step = Ref.IntRef()
            fragment.requireView().findViewById<ImageView>(ResourceIds.datePickerCloseButton)
                .setOnClickListener { onHideDatePicker(fragment, it) }
            fragment.requireView().findViewById<TextView>(ResourceIds.datePickerTitle)
                .text = fragment.getString(R.string.fecha)
            // The next button writes the chosen moment into the same tiempoSeleccionado that the
            // confirm button reads.
            fragment.requireView().findViewById<ImageView>(ResourceIds.datePickerNextButton)
                .setOnClickListener { onDateStepNext(step, fragment, tiempoSeleccionado, it) }
        }

        private fun onHideDatePicker(fragment: MenuFragment, view: View) {
            fragment.requireView().findViewById<RelativeLayout>(ResourceIds.datePickerPanel).startAnimation(
                AnimationUtils.loadAnimation(fragment.requireContext(), R.anim.fadeout)
            )
            fragment.requireView().findViewById<LinearLayout>(ResourceIds.datePickerContent).startAnimation(
                AnimationUtils.loadAnimation(fragment.requireContext(), R.anim.fadeout)
            )
            fragment.requireView().findViewById<RelativeLayout>(ResourceIds.datePickerPanel).visibility = View.GONE
        }

        private fun onFiveSelected(fragment: MenuFragment, view: View) {
            fragment.showRating(5)
        }


    }

    private fun showSelectedDate() {


        // The locale is rebuilt from the default language, lowercased, and the default country. It
        // is used only to format the date text.
        val locale = Locale(Locale.getDefault().language.lowercase(Locale.getDefault()), Locale.getDefault().country)
        val calendar = Calendar.getInstance()

        // Only day, month and year come from selectedDate, which must be set before this runs or
        // the !! throws. Hour and minute stay at the current time, so the selected moment is that
        // day at the current clock time.
        calendar[Calendar.DAY_OF_MONTH] = selectedDate!!.day.toInt()
        calendar[Calendar.MONTH] = selectedDate!!.month
        calendar[Calendar.YEAR] = selectedDate!!.year

        val formatDate = DateFormat.getDateInstance(DateFormat.DEFAULT,locale).format(calendar.time)
        // Minutes under 10 get a leading zero, so 9:05 shows as "9:05" rather than "9:5". The hour
        // gets no padding.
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
        requireView().findViewById<ImageView>(ResourceIds.recordCloseButton).setOnClickListener { onDismissPanel(this, it) }

        // The cigar count and the selected time are new holders every time the panel opens. The
        // count starts at 1 and the time starts at the selected day.
        val smokedCigars = Ref.IntRef()
        smokedCigars.element = 1

        (activity as MainActivity).addAnimToBtn(requireView().findViewById<ImageView>(ResourceIds.cigarsMinusButton))
        (activity as MainActivity).addAnimToBtn(requireView().findViewById<ImageView>(ResourceIds.cigarsPlusButton))
        requireView().findViewById<TextView>(ResourceIds.cigarsCountText).text = "" + smokedCigars.element
        requireView().findViewById<ImageView>(ResourceIds.cigarsMinusButton).setOnClickListener { onDecrementCigars(smokedCigars, this, it) }
        requireView().findViewById<ImageView>(ResourceIds.cigarsPlusButton).setOnClickListener { onIncrementCigars(smokedCigars, this, it) }

        val tiempoSeleccionado = Ref.LongRef()
        tiempoSeleccionado.element = calendar.timeInMillis


        // The confirm, minus, plus and date listeners are replaced on each opening, so only the
        // current panel's holders are ever read.
        requireView().findViewById<ImageView>(ResourceIds.recordConfirmButton).setOnClickListener { onConfirmRecord(tiempoSeleccionado, this, smokedCigars, it) }
        requireView().findViewById<TextView>(ResourceIds.recordErrorText).visibility = View.GONE
        requireView().findViewById<TextView>(ResourceIds.recordDateText).setOnClickListener { onShowDatePicker(this, tiempoSeleccionado, it) }

    }

    private fun setupOverlay() {
        // The PIN overlay and message start hidden. They appear only through the lock button.
        requireView().findViewById<RelativeLayout>(ResourceIds.pinOverlay)
            .visibility = View.GONE
        requireView().findViewById<TextView>(ResourceIds.overlayMessageText)
            .visibility = View.GONE
        requireView().findViewById<ImageView>(ResourceIds.lockButton).setOnClickListener { onShowPinOverlay(this, it) }
    }
}
