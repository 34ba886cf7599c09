/*
 * Shows a list of ProgressEntry rows, each with an image, a title, a description and a progress
 * bar whose fill depends on startMillis compared with the entry's hours. Every bind recomputes a
 * percentage from those two values and uses it to pick between an in-progress look and a completed
 * look.
 */
package ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import garrebex.daycounter.quitsmoking.R;

import model.ProgressEntry;

public final class LogAdapter extends RecyclerView.Adapter<LogAdapter.SaludViewHolder> {

    private Context context;
    private ArrayList<ProgressEntry> items;
    private long startMillis;


    public LogAdapter( Context mContext, ArrayList<ProgressEntry> item,
                       long startMillis) {
        this.context = mContext;
        this.items = item;
        this.startMillis = startMillis;
    }

    @Override
    public SaludViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View view = LayoutInflater.from(context).inflate(R.layout.salud_item, parent, false);
        SaludViewHolder holder = new SaludViewHolder(view);

        return holder;


    }

    @Override
    public void onBindViewHolder(SaludViewHolder holder, int position) {

        holder.getExplanationView().setText(items.get(position).getDescription());
        holder.getImageView().setImageResource(items.get(position).getImageResource());
        // Share of the entry's required hours reached so far, in percent.
        float perc = (((float)this.startMillis/ 3600f)* 100f)/ items.get(position).getHours();
        // For example, startMillis 7200 and 4 hours give 7200 / 3600 * 100 / 4 = 50, so the title
        // reads "50%" followed by a middle dot and the entry title; at 100 or above the percent is
        // replaced by a check mark. An entry with 0 hours divides by zero in float, giving
        // Infinity or NaN; both fail the < 100 test, so the row shows as completed.
        holder.getTitleView().setText( (perc<100f ? (int)perc + "%" : "\u2713") + " \u00B7 " + items
                .get(position).getTitle());

        // Both branches set alpha, so a recycled holder never keeps the dimmed look of an earlier
        // row.
        if (perc < 100f) {
            holder.getTitleView().setAlpha(0.5f);
            holder.getExplanationView().setAlpha(0.5f);
        } else {
            holder.getTitleView().setAlpha(1.0f);
            holder.getExplanationView().setAlpha(1.0f);
        }

        // The background uses the same 100 threshold as the title and alpha.
        holder.getContainerView().setBackgroundResource(perc < 100f ? R.drawable.backdate :
                R.drawable.backdatecompleted);


        // The bar gets the truncated percentage with 1 as the floor: 0.4 and 1.0 both draw 1, and
        // 50.7 draws 50.
        holder.getProgressBar().setProgress(perc > 1.0f ? (int)perc : 1);

        holder.getContainerView().setOnClickListener((View view) -> {
        });

    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Looks up the five row views once, when the holder is created, so each bind only sets their
     * contents.
     */
    public static final class SaludViewHolder extends RecyclerView.ViewHolder {
        private LinearLayout containerView;
        private ProgressBar progressBar;
        private ImageView imageView;
        private TextView titleView;
        private TextView explanationView;
        public SaludViewHolder( View itemView) {
            super(itemView);
            View findViewById = itemView.findViewById(R.id.container);
            this.containerView=(LinearLayout)findViewById;

            View findViewById2 = itemView.findViewById(R.id.prog);
            this.progressBar=(ProgressBar)findViewById2;

            View findViewById3 = itemView.findViewById(R.id.img);
            this.imageView=(ImageView)findViewById3;


            View findViewById4 = itemView.findViewById(R.id.title);
            this.titleView=(TextView)findViewById4;

            View findViewById5 = itemView.findViewById(R.id.expl);
            this.explanationView=(TextView)findViewById5;


        }

        public final LinearLayout getContainerView() { return this.containerView; }

        public final ProgressBar getProgressBar() { return this.progressBar; }

        public final ImageView getImageView() { return this.imageView; }

        public final TextView getTitleView() { return this.titleView; }

        public final TextView getExplanationView() { return this.explanationView; }

    }

}
