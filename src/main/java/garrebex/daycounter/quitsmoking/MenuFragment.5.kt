package garrebex.daycounter.quitsmoking

import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.view.View
import android.view.animation.AnimationUtils
import android.widget.Button
import android.widget.DatePicker
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.TimePicker
import androidx.fragment.app.Fragment
import app.ui.CalendarAdapter
import app.ui.MenuAdapter
import goals.Achievement
import kotlin.jvm.internal.Ref
import profile.SmokingProfile
import resources.ResourceIds
import java.text.DateFormat
import java.util.Calendar
import java.util.Locale

class MenuFragment : Fragment() {

    private val mHandler = Handler()
    private var milisegSeleccionados = 0L

    //rating
    private var buttonsList: ArrayList<ImageButton>? = null
    private var rankSelected = 0

    private var adapter: MenuAdapter? = null
    private var adapter1: CalendarAdapter? = null
    private var touchStartX: Float = 0f
    private var touchStartY: Float = 0f
    private val menuGoalsList = ArrayList<Achievement>()
    private var smokingProfile = SmokingProfile(null, null, null, null, null)

    private fun onDateStepNext(step: Ref.IntRef, tiempoSeleccionado: Ref.LongRef, view: View) {
        step.element++
        when (step.element) {
            1 -> {
                requireView().findViewById<TextView>(ResourceIds.datePanelTitle).text = getString(R.string.hora)
                requireView().findViewById<DatePicker>(ResourceIds.datePicker).visibility = View.GONE
                requireView().findViewById<TimePicker>(ResourceIds.timePicker).visibility = View.VISIBLE

            }
            else -> {
                // This handles the same two steps as onDateTimeSet, but reads hour and minute
                // without an API-level check. It writes into the caller's tiempoSeleccionado and
                // the picked-date views instead of the field.
                val calAux = Calendar.getInstance()
                calAux.set(Calendar.DAY_OF_MONTH, requireView().findViewById<DatePicker>(ResourceIds.datePicker).dayOfMonth)
                calAux.set(Calendar.MONTH, requireView().findViewById<DatePicker>(ResourceIds.datePicker).month)
                calAux.set(Calendar.YEAR, requireView().findViewById<DatePicker>(ResourceIds.datePicker).year)
                calAux.set(Calendar.HOUR_OF_DAY, requireView().findViewById<TimePicker>(ResourceIds.timePicker).hour)
                calAux.set(Calendar.MINUTE, requireView().findViewById<TimePicker>(ResourceIds.timePicker).minute)
                val locale = Locale(Locale.getDefault().language.toLowerCase(), Locale.getDefault().country)
                val df = DateFormat.getDateInstance(DateFormat.MEDIUM, locale)
                val fecha = df.format(calAux.time)
                val mins = calAux[Calendar.MINUTE]
                requireView().findViewById<TextView>(ResourceIds.pickedDateText).text = "$fecha ${calAux[Calendar.HOUR_OF_DAY]}:${if (mins > 9) mins else "0" + mins}"
                tiempoSeleccionado.element = calAux.timeInMillis
                requireView().findViewById<RelativeLayout>(ResourceIds.datePanel).startAnimation(AnimationUtils.loadAnimation(requireContext(), R.anim.fadeout))
                requireView().findViewById<LinearLayout>(ResourceIds.datePanelContent).startAnimation(AnimationUtils.loadAnimation(requireContext(), R.anim.fadeout))
                requireView().findViewById<RelativeLayout>(ResourceIds.datePanel).visibility = View.GONE
                // The comparison uses the just-stored tiempoSeleccionado, so the warning matches
                // the value the caller will read.
                if (tiempoSeleccionado.element > System.currentTimeMillis()) {
                    requireView().findViewById<TextView>(ResourceIds.pickedDateFutureWarning).visibility = View.VISIBLE
                    requireView().findViewById<TextView>(ResourceIds.pickedDateFutureWarning).startAnimation(AnimationUtils.loadAnimation(requireContext(), R.anim.popin))
                } else {
                    requireView().findViewById<TextView>(ResourceIds.pickedDateFutureWarning).visibility = View.GONE
                }
            }
        }
    }

    private fun onPinDigit2(pass: Ref.ObjectRef<String>, isChangingPass: Ref.BooleanRef, step: Ref.IntRef, passAux: Ref.ObjectRef<String>, view: View) {
        handlePinDigit(pass, isChangingPass, step, passAux, 2)
    }

    private fun onDismissPanel(view: View) {
        ((activity) as MainActivity).hideKeyboardFor(requireContext())
        requireView().findViewById<RelativeLayout>(ResourceIds.overlayPanel).startAnimation(AnimationUtils.loadAnimation(requireContext(), R.anim.fadeout))
        requireView().findViewById<RelativeLayout>(ResourceIds.overlayPanel).visibility = View.GONE
    }

    private fun onPinDigit3(pass: Ref.ObjectRef<String>, isChangingPass: Ref.BooleanRef, step: Ref.IntRef, passAux: Ref.ObjectRef<String>, view: View) {
        handlePinDigit(pass, isChangingPass, step, passAux, 3)
    }

    private fun showRating(rank: Int) {
        requireView().findViewById<LinearLayout>(ResourceIds.ratingFeedbackLayout).visibility = View.VISIBLE
        requireView().findViewById<LinearLayout>(ResourceIds.ratingButtonLayout).visibility = View.VISIBLE
        requireView().findViewById<Button>(ResourceIds.rateButton).startAnimation(AnimationUtils.loadAnimation(requireContext(), R.anim.popin))
        // All five stars are reset first, so lowering the rating clears the stars that were lit by
        // an earlier, higher pick.
        requireView().findViewById<ImageButton>(ResourceIds.starButton1).setBackgroundResource(R.drawable.starun)
        requireView().findViewById<ImageButton>(ResourceIds.starButton2).setBackgroundResource(R.drawable.starun)
        requireView().findViewById<ImageButton>(ResourceIds.starButton3).setBackgroundResource(R.drawable.starun)
        requireView().findViewById<ImageButton>(ResourceIds.starButton4).setBackgroundResource(R.drawable.starun)
        requireView().findViewById<ImageButton>(ResourceIds.starButton5).setBackgroundResource(R.drawable.starun)
        // Stars are filled from index rank-1 down to 0, so rank must be between 1 and
        // buttonsList's size. Rank 0 fills none, and anything larger throws on the list index.
        for (i in rank - 1 downTo 0) {
            buttonsList!![i].setBackgroundResource(R.drawable.starsel)
        }
        rankSelected = rank
        requireView().findViewById<Button>(ResourceIds.rateButton).alpha = 1f
        requireView().findViewById<Button>(ResourceIds.rateButton).setOnClickListener { view -> onRateSubmit(view) }
    }

    private fun onPinDigit4(pass: Ref.ObjectRef<String>, isChangingPass: Ref.BooleanRef, step: Ref.IntRef, passAux: Ref.ObjectRef<String>, view: View) {
        handlePinDigit(pass, isChangingPass, step, passAux, 4)
    }

    private fun onRateSubmit(view: View) {
        requireView().findViewById<LinearLayout>(ResourceIds.ratingFeedbackLayout).visibility = View.GONE
        requireView().findViewById<LinearLayout>(ResourceIds.ratingButtonLayout).visibility = View.GONE
        // Only ratings of 4 or 5 mark the app as rated and open its store page through the market
        // scheme. Lower ratings only show the thanks text.
        if (rankSelected >= 4) {
            MainActivity.rated = true
            requireView().findViewById<LinearLayout>(ResourceIds.ratingStarsLayout).visibility = View.GONE
            requireView().findViewById<Button>(ResourceIds.rateButton).visibility = View.GONE
            requireView().findViewById<TextView>(ResourceIds.ratingQuestionText).visibility = View.GONE
            requireView().findViewById<TextView>(ResourceIds.ratingThanksText).visibility = View.VISIBLE
            requireView().findViewById<TextView>(ResourceIds.ratingThanksText).text = getString(R.string.gracias)
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=${requireContext().packageName}")))
        } else {
            requireView().findViewById<LinearLayout>(ResourceIds.ratingStarsLayout).visibility = View.GONE
            requireView().findViewById<Button>(ResourceIds.rateButton).visibility = View.GONE
            requireView().findViewById<TextView>(ResourceIds.ratingQuestionText).visibility = View.GONE
            requireView().findViewById<TextView>(ResourceIds.ratingThanksText).visibility = View.VISIBLE
            requireView().findViewById<TextView>(ResourceIds.ratingThanksText).text = getString(R.string.gracias)
        }

        (activity as MainActivity).putFloatPref(5f, "rated")
    }

    private fun onPinDigit5(pass: Ref.ObjectRef<String>, isChangingPass: Ref.BooleanRef, step: Ref.IntRef, passAux: Ref.ObjectRef<String>, view: View) {
        handlePinDigit(pass, isChangingPass, step, passAux, 5)
    }

    private fun onPinDigit6(pass: Ref.ObjectRef<String>, isChangingPass: Ref.BooleanRef, step: Ref.IntRef, passAux: Ref.ObjectRef<String>, view: View) {
        handlePinDigit(pass, isChangingPass, step, passAux, 6)
    }

    private fun onPinDigit7(pass: Ref.ObjectRef<String>, isChangingPass: Ref.BooleanRef, step: Ref.IntRef, passAux: Ref.ObjectRef<String>, view: View) {
        handlePinDigit(pass, isChangingPass, step, passAux, 7)
    }

    private fun showDatePicker() {
        val cal = Calendar.getInstance()
        // The date picker is reset to today each time the panel opens, so any earlier choice is
        // not shown again.
        requireView().findViewById<DatePicker>(ResourceIds.datePicker).updateDate(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH))
        requireView().findViewById<DatePicker>(ResourceIds.datePicker).visibility = View.VISIBLE
        requireView().findViewById<TimePicker>(ResourceIds.timePicker).visibility = View.GONE
        requireView().findViewById<RelativeLayout>(ResourceIds.datePanel).startAnimation(AnimationUtils.loadAnimation(requireContext(), R.anim.fadein))
        requireView().findViewById<LinearLayout>(ResourceIds.datePanelContent).startAnimation(AnimationUtils.loadAnimation(requireContext(), R.anim.zoom_in))
        requireView().findViewById<RelativeLayout>(ResourceIds.datePanel).visibility = View.VISIBLE
        (activity as MainActivity).addAnimToBtn(requireView().findViewById<ImageView>(ResourceIds.datePanelClose))
        (activity as MainActivity).addAnimToBtn(requireView().findViewById<ImageView>(ResourceIds.datePanelNext))
        // The step counter is created fresh on each opening of the panel, so every opening starts
        // again at the date page. The next-button lambda keeps this same counter across presses.
        val step = Ref.IntRef()
        requireView().findViewById<ImageView>(ResourceIds.datePanelClose).setOnClickListener { view -> hideDatePanel(view) }
        requireView().findViewById<TextView>(ResourceIds.datePanelTitle).text = getString(R.string.fecha)
        // The next listener is replaced on each opening, so only the newest step counter is bound
        // to the button.
        requireView().findViewById<ImageView>(ResourceIds.datePanelNext).setOnClickListener { view -> onDateTimeSet(step, view) }
    }

    private fun onPinDigit0(pass: Ref.ObjectRef<String>, isChangingPass: Ref.BooleanRef, step: Ref.IntRef, passAux: Ref.ObjectRef<String>, view: View) {
        handlePinDigit(pass, isChangingPass, step, passAux, 0)
    }

    private fun hideDatePanel(view: View) {
        requireView().findViewById<RelativeLayout>(ResourceIds.datePanel).startAnimation(AnimationUtils.loadAnimation(requireContext(), R.anim.fadeout))
        requireView().findViewById<LinearLayout>(ResourceIds.datePanelContent).startAnimation(AnimationUtils.loadAnimation(requireContext(), R.anim.fadeout))
        requireView().findViewById<RelativeLayout>(ResourceIds.datePanel).visibility = View.GONE
    }

    // clear removes the last entered digit instead of appending one
    private fun handlePinDigit(pass: Ref.ObjectRef<String>, isChangingPass: Ref.BooleanRef, step: Ref.IntRef, passAux: Ref.ObjectRef<String>, digit: Int, clear: Boolean=false) {
        vibrate(this, 55L)
        if (clear) pass.element = pass.element.dropLast(1)
        else if(pass.element.length<4) pass.element += digit
        if(pass.element.isNotEmpty()) requireView().findViewById<ImageView>(ResourceIds.pinDot1).setImageResource(R.drawable.filledcircle)
        else requireView().findViewById<ImageView>(ResourceIds.pinDot1).setImageResource(R.drawable.circle)
        if(pass.element.length>1) requireView().findViewById<ImageView>(ResourceIds.pinDot2).setImageResource(R.drawable.filledcircle)
        else requireView().findViewById<ImageView>(ResourceIds.pinDot2).setImageResource(R.drawable.circle)
        if(pass.element.length>2) requireView().findViewById<ImageView>(ResourceIds.pinDot3).setImageResource(R.drawable.filledcircle)
        else requireView().findViewById<ImageView>(ResourceIds.pinDot3).setImageResource(R.drawable.circle)
        // The fourth dot is only drawn filled on the branch where no PIN is stored or the PIN is
        // being changed. On a wrong match every dot is reset instead.
        if (pass.element.length>3) {
            // With a stored PIN that is not being changed, the entry must match it
            if((activity as MainActivity).getPrefString("PIN").isNullOrEmpty() || isChangingPass.element) {
                requireView().findViewById<ImageView>(ResourceIds.pinDot4).setImageResource(R.drawable.filledcircle)
                requireView().findViewById<TextView>(ResourceIds.pinConfirmText).alpha = 1f
                requireView().findViewById<TextView>(ResourceIds.pinConfirmText).startAnimation(AnimationUtils.loadAnimation(requireContext(), R.anim.popin))
                // The confirm listener is only attached once four digits are present. With fewer
                // digits the else branch detaches it again.
                requireView().findViewById<TextView>(ResourceIds.pinConfirmText).setOnClickListener { view -> onConfirmPinClick(step, passAux, pass, view) }
            } else {
                // The entry is compared as a string with the stored preference, so a stored value
                // of a different length can never match.
                if(pass.element == (activity as MainActivity).getPrefString("PIN")) {
                    requireView().findViewById<LinearLayout>(ResourceIds.pinEntryLayout).visibility = View.GONE
                    requireView().findViewById<LinearLayout>(ResourceIds.pinOptionsLayout).visibility = View.VISIBLE
                    requireView().findViewById<LinearLayout>(ResourceIds.removePinButton).setOnClickListener { view -> onRemovePinClick(view) }
                    requireView().findViewById<LinearLayout>(ResourceIds.changePinButton).setOnClickListener { view -> onChangePinClick(pass, isChangingPass, view) }
                } else {
                    // A wrong four-digit entry is discarded whole rather than trimmed, so the next
                    // press starts a fresh attempt from the first dot.
                    pass.element = ""
                    requireView().findViewById<LinearLayout>(ResourceIds.pinDotsLayout).startAnimation(AnimationUtils.loadAnimation(requireContext(), R.anim.shake))
                    requireView().findViewById<ImageView>(ResourceIds.pinDot1).setImageResource(R.drawable.circle)
                    requireView().findViewById<ImageView>(ResourceIds.pinDot2).setImageResource(R.drawable.circle)
                    requireView().findViewById<ImageView>(ResourceIds.pinDot3).setImageResource(R.drawable.circle)
                    requireView().findViewById<ImageView>(ResourceIds.pinDot4).setImageResource(R.drawable.circle)
                    vibrate(this, 500L)
                }
            }
        } else {
            // With fewer than four digits, confirm is dimmed and unclickable. This undoes a
            // listener left from an earlier full entry that was then cleared.
            requireView().findViewById<TextView>(ResourceIds.pinConfirmText).alpha = .5f
            requireView().findViewById<TextView>(ResourceIds.pinConfirmText).setOnClickListener(null)
            requireView().findViewById<ImageView>(ResourceIds.pinDot4).setImageResource(R.drawable.circle)
        }
    }

    private fun onDateTimeSet(step: Ref.IntRef, view: View) {
        // The first press (step 1) moves from the date picker to the time picker. Any later press
        // reads both pickers and closes the panel.
        step.element++
        when (step.element) {
            1 -> {
                requireView().findViewById<TextView>(ResourceIds.datePanelTitle).text = getString(R.string.hora)
                requireView().findViewById<DatePicker>(ResourceIds.datePicker).visibility = View.GONE
                requireView().findViewById<TimePicker>(ResourceIds.timePicker).visibility = View.VISIBLE

            }
            else -> {
                // Seconds and milliseconds stay at their current-time values, so two picks of the
                // same minute can differ by up to a minute in milliseconds.
                val calAux = Calendar.getInstance()
                // The day is set before the month and year. Calendar is lenient by default, so the
                // fields are only resolved when the time is read, after all three are set.
                calAux.set(Calendar.DAY_OF_MONTH, requireView().findViewById<DatePicker>(ResourceIds.datePicker).dayOfMonth)
                calAux.set(Calendar.MONTH, requireView().findViewById<DatePicker>(ResourceIds.datePicker).month)
                calAux.set(Calendar.YEAR, requireView().findViewById<DatePicker>(ResourceIds.datePicker).year)
                // Hour and minute are only read from the picker on API 23 and above. Below that,
                // the calendar keeps the current time of day from getInstance.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    calAux.set(Calendar.HOUR_OF_DAY, requireView().findViewById<TimePicker>(ResourceIds.timePicker).hour)
                    calAux.set(Calendar.MINUTE, requireView().findViewById<TimePicker>(ResourceIds.timePicker).minute)
                }
                val locale = Locale(Locale.getDefault().language.toLowerCase(), Locale.getDefault().country)
                val df = DateFormat.getDateInstance(DateFormat.MEDIUM, locale)
                val fecha = df.format(calAux.time)
                // Minutes below 10 get a leading zero, for example 5 is shown as "05". The hour is
                // not padded, so 9:05 is shown as "9:05".
                val mins = calAux[Calendar.MINUTE]
                requireView().findViewById<TextView>(ResourceIds.selectedDateText).text = "$fecha ${calAux[Calendar.HOUR_OF_DAY]}:${if (mins > 9) mins else "0" + mins}"
                milisegSeleccionados = calAux.timeInMillis
                // Visibility is set to GONE right after the fade-out starts.
                requireView().findViewById<RelativeLayout>(ResourceIds.datePanel).startAnimation(AnimationUtils.loadAnimation(requireContext(), R.anim.fadeout))
                requireView().findViewById<LinearLayout>(ResourceIds.datePanelContent).startAnimation(AnimationUtils.loadAnimation(requireContext(), R.anim.fadeout))
                requireView().findViewById<RelativeLayout>(ResourceIds.datePanel).visibility = View.GONE
                // A moment later than the current time shows a warning, but the value is still
                // stored in milisegSeleccionados.
                if (milisegSeleccionados > System.currentTimeMillis()) {
                    requireView().findViewById<TextView>(ResourceIds.selectedDateFutureWarning).visibility = View.VISIBLE
                    requireView().findViewById<TextView>(ResourceIds.selectedDateFutureWarning).startAnimation(AnimationUtils.loadAnimation(requireContext(), R.anim.popin))
                } else {
                    requireView().findViewById<TextView>(ResourceIds.selectedDateFutureWarning).visibility = View.GONE
                }
            }
        }
    }

    private fun onPinDigit8(pass: Ref.ObjectRef<String>, isChangingPass: Ref.BooleanRef, step: Ref.IntRef, passAux: Ref.ObjectRef<String>, view: View) {
        handlePinDigit(pass, isChangingPass, step, passAux, 8)
    }

    private fun onPinDigit9(pass: Ref.ObjectRef<String>, isChangingPass: Ref.BooleanRef, step: Ref.IntRef, passAux: Ref.ObjectRef<String>, view: View) {
        handlePinDigit(pass, isChangingPass, step, passAux, 9)
    }

}
