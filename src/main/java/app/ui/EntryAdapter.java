/*
 * A RecyclerView adapter over a list of Relapse records. onCreateViewHolder inflates entry_item,
 * and the holder looks up its three text views once. onBindViewHolder fills them from the relapse
 * at that position, and getItemCount reports the list size. Every row's click runs the same
 * no-argument listener, so the listener is never told which row was tapped.
 */
package app.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import model.Relapse;

import garrebex.daycounter.quitsmoking.R;

/**
 * Lists the relapses of one day, a row each with its time, cigar count and note; tapping a row
 * calls the listener, which rebuilds the day's list.
 */
public final class EntryAdapter extends RecyclerView.Adapter<EntryAdapter.EntryViewHolder> {
    private Context context;
    /**
     * The list is kept by reference, as passed to the constructor, and row positions index
     * straight into it.
     */
    private ArrayList<Relapse> items;
    private Function0<Unit> listener;

    /**
     * Finds the three text views once, when the row is inflated, so that rebinding the row does
     * not search its view tree again.
     */
    public static final class EntryViewHolder extends RecyclerView.ViewHolder {
        private TextView timeView;
        private TextView countView;
        private TextView noteView;

        public EntryViewHolder(View itemView) {
            super(itemView);
            this.timeView = (TextView) itemView.findViewById(R.id.entryTime);
            this.countView = (TextView) itemView.findViewById(R.id.entryCount);
            this.noteView = (TextView) itemView.findViewById(R.id.entryNote);
        }

        public final TextView getTimeView() { return this.timeView; }

        public final TextView getCountView() { return this.countView; }

        public final TextView getNoteView() { return this.noteView; }
    }

    public EntryAdapter(Context mContext, ArrayList<Relapse> item, Function0<Unit> listener) {
        this.context = mContext;
        this.items = item;
        this.listener = listener;
    }

    @Override
    public EntryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(this.context).inflate(R.layout.entry_item, parent, false);
        return new EntryViewHolder(view);
    }

    @Override
    public void onBindViewHolder(EntryViewHolder holder, int position) {
        Relapse relapse = this.items.get(position);
        // The relapse time is taken as epoch milliseconds and shown in the default locale's short
        // time style, which gives hours and minutes without seconds.
        holder.getTimeView().setText(DateFormat.getTimeInstance(DateFormat.SHORT).format(new Date(relapse.getTime())));
        // The amount gets an x in front, so an amount of 3 reads "x3".
        holder.getCountView().setText("x" + relapse.getAmount());
        holder.getNoteView().setText(relapse.getComment());
        // Each bind sets a new click listener that replaces the one from the row's previous item;
        // it passes nothing about the row to the callback.
        holder.itemView.setOnClickListener(view -> this.listener.invoke());
    }

    @Override
    public int getItemCount() {
        return this.items.size();
    }
}
