/*
 * Binds a month grid of CalendarDay cells into a RecyclerView, marking the quit day, days with
 * recorded relapses, the highlighted day and the cached selected day. onCreateViewHolder inflates
 * each cell, and DayViewHolder looks up its four views once. onBindViewHolder then works out each
 * cell's icon, number, alpha and background by comparing the cell's date with the start millis
 * from MenuFragment and with each Relapse time. A click on a filled cell gathers that day's
 * relapses and passes them, with the CalendarDay, to the openDay callback. The static
 * selectedMillis is shared by every instance and is written both when a highlighted cell is bound
 * and when a cell is clicked.
 */
package app.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Calendar;

import kotlin.Unit;

import kotlin.jvm.functions.Function2;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import model.CalendarDay;

import model.Relapse;

import garrebex.daycounter.quitsmoking.MainActivity;
import garrebex.daycounter.quitsmoking.MenuFragment;
import garrebex.daycounter.quitsmoking.R;

public final class CalendarAdapter extends RecyclerView.Adapter<CalendarAdapter.DayViewHolder> {
    public static final Companion companion = new Companion(null);
    /**
     * Static, so every CalendarAdapter shares one value; it holds the cell's date at the clock
     * time smokeDay was built, not midnight of that day.
     */
    private static long selectedMillis = 0;

    private MainActivity activity;
    private Context context;
    /**
     * Grid cells in display order; position indexes straight into this list, and its size is the
     * item count.
     */
    private ArrayList<CalendarDay> days;
    /**
     * Relapses, matched to cells by day, month and year on every bind and every click.
     */
    private ArrayList<Relapse> entries;
    /**
     * Called on a click with the relapses of the clicked day and that day's CalendarDay.
     */
    private Function2<? super ArrayList<Relapse>, ? super CalendarDay, Unit> openDay;

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker $constructor_marker) {
            this();
        }
    }

    /**
     * Caches the cell's four views so that binding does not search the layout again; each lookup
     * throws if its id is missing from the inflated layout.
     */
    public static final class DayViewHolder extends RecyclerView.ViewHolder {
        private RelativeLayout itemLayout;
        private TextView numView;
        private ImageView quitImg;
        private ImageView selectedImg;

        public DayViewHolder(View itemView) {
            super(itemView);
            Intrinsics.checkNotNullParameter(itemView, "itemView");
            View findViewById = itemView.findViewById(R.id.num);
            Intrinsics.checkNotNullExpressionValue(findViewById, "itemView.findViewById(R.id.num)");
            this.numView = (TextView) findViewById;
            View findViewById2 = itemView.findViewById(R.id.item);
            Intrinsics.checkNotNullExpressionValue(findViewById2, "itemView.findViewById(R.id.item)");
            this.itemLayout = (RelativeLayout) findViewById2;
            View findViewById3 = itemView.findViewById(R.id.imgquit);
            Intrinsics.checkNotNullExpressionValue(findViewById3, "itemView.findViewById(R.id.imgquit)");
            this.quitImg = (ImageView) findViewById3;
            View findViewById4 = itemView.findViewById(R.id.selected);
            Intrinsics.checkNotNullExpressionValue(findViewById4, "itemView.findViewById(R.id.selected)");
            this.selectedImg = (ImageView) findViewById4;
        }

        public final ImageView getQuitImg() {
            return this.quitImg;
        }

        public final RelativeLayout getItemLayout() {
            return this.itemLayout;
        }

        public final TextView getNumView() {
            return this.numView;
        }

        public final ImageView getSelectedImg() {
            return this.selectedImg;
        }
    }

    /**
     * Keeps the given lists by reference, so later changes to them appear on the next bind.
     */
    public CalendarAdapter(Context mContext, MainActivity activity, ArrayList<CalendarDay> item, ArrayList<Relapse> entries, Function2<? super ArrayList<Relapse>, ? super CalendarDay, Unit> openDay) {
        Intrinsics.checkNotNullParameter(mContext, "mContext");
        Intrinsics.checkNotNullParameter(activity, "activity");
        Intrinsics.checkNotNullParameter(item, "item");
        Intrinsics.checkNotNullParameter(openDay, "openDay");
        this.context = mContext;
        this.activity = activity;
        this.days = item;
        this.entries = entries;
        this.openDay = openDay;
    }

    @Override
    public int getItemCount() {
        return this.days.size();
    }

    /**
     * Sets background, visibility and alpha in each branch because a recycled holder still carries
     * the previous cell's state.
     */
    @Override
    public void onBindViewHolder(final DayViewHolder holder, final int position) {
        Intrinsics.checkNotNullParameter(holder, "holder");
        // "-1" marks an empty cell of the month grid
        if (!Intrinsics.areEqual(this.days.get(position).getDayText(), "-1")) {
            holder.getItemLayout().setVisibility(View.VISIBLE);
            // The start of the quit period, used below to find the quit-day cell.
            Calendar day = Calendar.getInstance();
            day.setTimeInMillis(MenuFragment.companion.getStartMillis());
            this.activity.addAnimToBtn(holder.getItemLayout());
            final Calendar smokeDay = Calendar.getInstance();
            // The hour and minute stay at the current time, so this is the cell's date at the
            // present clock time.
            smokeDay.set(Calendar.DAY_OF_MONTH, Integer.parseInt(this.days.get(position).getDayText()));
            // Calendar months count from zero, so CalendarDay's month must use the same numbering
            // for this date to be right.
            smokeDay.set(Calendar.MONTH, this.days.get(position).getMonth());
            smokeDay.set(Calendar.YEAR, this.days.get(position).getYear());
            // Clears any background that a recycled holder kept from a highlighted cell.
            holder.getItemLayout().setBackground(null);
            if (this.days.get(position).isHighlighted()) {
                holder.getQuitImg().setVisibility(View.GONE);
                holder.getItemLayout().setBackgroundResource(R.drawable.cornernoborder);
                ArrayList<Relapse> tmp = new ArrayList<>();
                int itemCount2 = this.entries.size();
                for (int i = 0; i < itemCount2; i++) {
                    Calendar d = Calendar.getInstance();
                    d.setTimeInMillis(this.entries.get(i).getTime());
                    if (d.get(Calendar.DAY_OF_MONTH) == smokeDay.get(Calendar.DAY_OF_MONTH) && d.get(Calendar.MONTH) == smokeDay.get(Calendar.MONTH) && d.get(Calendar.YEAR) == smokeDay.get(Calendar.YEAR)) {
                        tmp.add(this.entries.get(i));
                    }
                }
                // Binding a highlighted cell records its date, as a click would.
                selectedMillis = smokeDay.getTimeInMillis();
            }
            // When the cell falls on the same calendar day as the start millis, the number is
            // replaced by the untinted quit icon.
            if (day.get(Calendar.DAY_OF_MONTH) == smokeDay.get(Calendar.DAY_OF_MONTH) && day.get(Calendar.MONTH) == smokeDay.get(Calendar.MONTH) && day.get(Calendar.YEAR) == smokeDay.get(Calendar.YEAR)) {
                holder.getNumView().setVisibility(View.GONE);
                holder.getQuitImg().setVisibility(View.VISIBLE);
                holder.getQuitImg().setImageResource(R.drawable.quitday);
                holder.getQuitImg().clearColorFilter();
            } else {
                holder.getQuitImg().setVisibility(View.GONE);
                holder.getNumView().setVisibility(View.VISIBLE);
                // days outside the range from the quit day to now are dimmed
                if (smokeDay.getTimeInMillis() < MenuFragment.companion.getStartMillis() || smokeDay.getTimeInMillis() > System.currentTimeMillis()) {
                    // Example: if today is the 10th, the cell for the 11th sits at the same clock
                    // time tomorrow, which is later than now, so it drops to 0.2 alpha; a day
                    // before the quit day is earlier than the start millis and is dimmed too.
                    holder.getNumView().setAlpha(0.2f);
                } else {
                    holder.getNumView().setAlpha(1.0f);
                }
            }
            // a day with at least one relapse shows the smoke icon
            int itemCount3 = this.entries.size();
            // Runs after the quit-day check, so a relapse on the quit day swaps the quit icon for
            // the smoke icon; the first matching entry ends the scan.
            int i2 = 0;
            while (true) {
                if (i2 >= itemCount3) {
                    break;
                }
                Calendar d2 = Calendar.getInstance();
                d2.setTimeInMillis(this.entries.get(i2).getTime());
                if (d2.get(Calendar.DAY_OF_MONTH) != smokeDay.get(Calendar.DAY_OF_MONTH) || d2.get(Calendar.MONTH) != smokeDay.get(Calendar.MONTH) || d2.get(Calendar.YEAR) != smokeDay.get(Calendar.YEAR)) {
                    i2++;
                } else {
                    holder.getNumView().setVisibility(View.GONE);
                    holder.getQuitImg().setVisibility(View.VISIBLE);
                    holder.getQuitImg().setImageResource(R.drawable.smoke);
                    // SRC_ATOP paints the red only over the icon's own pixels and keeps its
                    // transparent areas.
                    holder.getQuitImg().setColorFilter(Color.parseColor("#ff3d29"), PorterDuff.Mode.SRC_ATOP);
                    break;
                }
            }
            holder.getNumView().setText(this.days.get(position).getDayText().toString());
            // The listener captures this bind's smokeDay and position, so a click reports the cell
            // as it was last bound.
            holder.getItemLayout().setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View it) {
                    CalendarAdapter.onDayClicked(CalendarAdapter.this, smokeDay, position, it);
                }
            });
        } else {
            // INVISIBLE, unlike GONE, keeps the empty cell's space in the grid so the later days
            // stay in their columns.
            holder.getItemLayout().setVisibility(View.INVISIBLE);
        }
        // The cached day is matched by day text, month and year; a match shows the selection
        // marker at full alpha, which overrides the dimming above, and returns early.
        if (MenuFragment.companion.getCachedDay() != null) {
            if (Intrinsics.areEqual(MenuFragment.companion.getCachedDay().getDayText(), this.days.get(position).getDayText()) && MenuFragment.companion.getCachedDay().getMonth() == this.days.get(position).getMonth() && MenuFragment.companion.getCachedDay().getYear() == this.days.get(position).getYear()) {
                holder.getSelectedImg().setVisibility(View.VISIBLE);
                holder.getNumView().setAlpha(1.0f);
                return;
            }
            holder.getSelectedImg().setVisibility(View.GONE);
        }
    }

    /**
     * Rebuilds the clicked day's relapse list in the order of entries, empty when none match,
     * stores the cell's time in selectedMillis, then invokes openDay with that list and the
     * CalendarDay at position.
     */
    private static final void onDayClicked(CalendarAdapter adapter, Calendar smokeDay, int position, View it) {
        Intrinsics.checkNotNullParameter(adapter, "this$0");
        // collect the relapses recorded on the clicked day
        ArrayList<Relapse> tmp = new ArrayList<>();
        ArrayList<Relapse> arrayList = adapter.entries;
        Intrinsics.checkNotNull(arrayList);
        int itemCount = arrayList.size();
        for (int i = 0; i < itemCount; i++) {
            Calendar d = Calendar.getInstance();
            ArrayList<Relapse> arrayList2 = adapter.entries;
            Intrinsics.checkNotNull(arrayList2);
            d.setTimeInMillis(arrayList2.get(i).getTime());
            if (d.get(Calendar.DAY_OF_MONTH) == smokeDay.get(Calendar.DAY_OF_MONTH) && d.get(Calendar.MONTH) == smokeDay.get(Calendar.MONTH) && d.get(Calendar.YEAR) == smokeDay.get(Calendar.YEAR)) {
                ArrayList<Relapse> arrayList3 = adapter.entries;
                Intrinsics.checkNotNull(arrayList3);
                tmp.add(arrayList3.get(i));
            }
        }
        selectedMillis = smokeDay.getTimeInMillis();
        AnimationUtils.loadAnimation(adapter.context, R.anim.fadeout).setDuration(2000L);
        ArrayList<Relapse> arrayList4 = tmp;
        Function2<? super ArrayList<Relapse>, ? super CalendarDay, Unit> listUpdater = adapter.openDay;
        CalendarDay calendarDay = adapter.days.get(position);
        Intrinsics.checkNotNullExpressionValue(calendarDay, "item[position]");
        listUpdater.invoke(arrayList4, calendarDay);
    }

    @Override
    public DayViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Intrinsics.checkNotNullParameter(parent, "parent");
        // Inflates with attachToRoot false because RecyclerView attaches the view itself, while
        // the parent still supplies the layout params.
        View view = LayoutInflater.from(this.context).inflate(R.layout.calendar_item, parent, false);
        Intrinsics.checkNotNullExpressionValue(view, "view");
        return new DayViewHolder(view);
    }
}
