/*
 * Shows a list of Achievement cards, each with an image loaded by Glide, a title, a subtitle, a
 * percent label and a progress bar. The achievement's own progress value decides the look. Below
 * 100 the card is tinted and dimmed, with the bar and percent shown. Otherwise the tint is
 * cleared, three stars animate with random durations, and a check mark replaces the bar. Every
 * bind sets each of these properties, because holders are recycled between cards.
 */
package ui.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import kotlin.ranges.LongRange;
import kotlin.ranges.RangesKt;

import kotlin.random.Random;

import java.util.ArrayList;

import garrebex.daycounter.quitsmoking.R;

import kotlin.jvm.internal.Intrinsics;

import model.Achievement;

public final class LogroAdapter extends RecyclerView.Adapter<LogroAdapter.LogroViewHolder> {

    private Context context;
    private ArrayList<Achievement> items;
    private long startMillis;


    public LogroAdapter( Context mContext, ArrayList<Achievement> item,
                         long startMillis) {
        this.context = mContext;
        this.items = item;
        this.startMillis = startMillis;
    }

    /**
     * Every card uses the same layout, so viewType is ignored.
     */
    @Override
    public LogroViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View view = LayoutInflater.from(context).inflate(R.layout.logro_item, parent, false);
        LogroViewHolder holder = new LogroViewHolder(view);

        return holder;


    }

    @Override
    public void onBindViewHolder(LogroViewHolder holder, int position) {

        // Glide decodes in RGB_565, which uses fewer bytes per pixel than ARGB_8888 but has no
        // alpha. It shows a thumbnail at a tenth of the size first and scales the image to fit
        // inside the ImageView. Loading into the holder's view replaces any request still pending
        // from the card that last used this holder.
        com.bumptech.glide.Glide.with(this.context).load(items.get(position).getImage())
                .format(com.bumptech.glide.load.DecodeFormat.PREFER_RGB_565).thumbnail(0.1f).fitCenter().into(holder.getImageView());

        long progress = items.get(position).getProgress();
        holder.getTitleView().setText(items.get(position).getTitle());
        // The label shows the raw value with a percent sign, so 42 gives "42%"; it is visible only
        // in the below-100 branch.
        holder.getPercentView().setText(items.get(position).getProgress() + "%");
        holder.getSubtitleView().setText(items.get(position).getSubtitle());

        // Widened to float so it can be compared with 100f and 1.0f; for ordinary percentages the
        // value is unchanged.
        float perc = progress;
        holder.getContainerView().setBackgroundResource(perc < 100f ? R.drawable.backdate :
                R.drawable.backdatecompleted);

        // Both branches set the same properties: tint, alphas, star and check visibility, and bar
        // and percent visibility. This way a recycled holder never carries over the other state.
        if (perc < 100f) {

            // SRC_ATOP draws the fixed tint only over the image's opaque pixels, leaving
            // transparent areas clear.
            holder.getImageView().setColorFilter(Color.parseColor("#372347"), PorterDuff.Mode
                    .SRC_ATOP);
            holder.getImageView().setAlpha(0.6f);
            holder.getTitleView().setAlpha(0.5f);
            holder.getSubtitleView().setAlpha(0.5f);
            holder.getStar1View().setVisibility(View.GONE);
            holder.getStar2View().setVisibility(View.GONE);
            holder.getStar3View().setVisibility(View.GONE);
            holder.getCheckView().setVisibility(View.GONE);
            holder.getProgressBar().setVisibility(View.VISIBLE);
            holder.getPercentView().setVisibility(View.VISIBLE);

        } else {
            // Clearing the filter and restoring full alpha undoes the locked look a recycled
            // holder may still have.
            holder.getImageView().clearColorFilter();
            holder.getImageView().setAlpha(1.0f);
            holder.getTitleView().setAlpha(1.0f);
            holder.getSubtitleView().setAlpha(1.0f);

            // Each star gets its own random duration between 500 and 1000 ms.
            Animation star1Anim;
            Animation star2Anim;
            Animation star3Anim;
            // Each star loads its own Animation instance, since one instance started on three
            // views would share a single duration and timing.
            Animation star1animation = AnimationUtils.loadAnimation(context, R.anim.star);
            star1animation.setDuration(RangesKt.random(new LongRange(500L, 1000L), Random.Default));
            star1Anim = star1animation;
            Animation star2animation = AnimationUtils.loadAnimation(context, R.anim.star);
            star2animation.setDuration(RangesKt.random(new LongRange(500L, 1000L), Random.Default));
            star2Anim = star2animation;
            Animation star3animation = AnimationUtils.loadAnimation(context, R.anim.star);
            star3animation.setDuration(RangesKt.random(new LongRange(500L, 1000L), Random.Default));
            star3Anim = star3animation;
            holder.getStar1View().setVisibility(View.VISIBLE);
            holder.getStar2View().setVisibility(View.VISIBLE);
            holder.getStar3View().setVisibility(View.VISIBLE);
            // startAnimation runs on every bind, so scrolling a completed card back into view
            // replays the stars.
            holder.getStar1View().startAnimation(star1Anim);
            holder.getStar2View().startAnimation(star2Anim);
            holder.getStar3View().startAnimation(star3Anim);
            holder.getCheckView().setVisibility(View.VISIBLE);
            holder.getProgressBar().setVisibility(View.GONE);
            holder.getPercentView().setVisibility(View.GONE);

        }
        // A title equal to the empty string hides the title view so no blank line takes space; any
        // other title, null included, keeps it visible.
        if (Intrinsics.areEqual(this.items.get(position).getTitle(),"")) {
            holder.getTitleView().setVisibility(View.GONE);
        } else {
            holder.getTitleView().setVisibility(View.VISIBLE);
        }
        // The same floor as in the list of health entries applies: progress 0 or 1 draws 1, and 65
        // draws 65; perc and progress hold the same number here.
        holder.getProgressBar().setProgress(perc > 1.0f ? (int)progress : 1);
    }

    @Override
    public int getItemCount() {
        // One card per Achievement in the list given to the constructor, used directly without a
        // copy.
        return items.size();
    }

    /**
     * Holds ten views looked up once per inflated card: container, bar, image, title, subtitle,
     * percent label, three stars and the check mark.
     */
    public static final class LogroViewHolder extends RecyclerView.ViewHolder {
        private RelativeLayout containerView;
        private ProgressBar progressBar;
        private ImageView imageView;
        private TextView titleView;
        private TextView subtitleView;
        private TextView percentView;
        private ImageView star1View;
        private ImageView star2View;
        private ImageView star3View;
        private ImageView checkView;

        public LogroViewHolder( View itemView) {
            super(itemView);
            View findViewById = itemView.findViewById(R.id.container);
            this.containerView=(RelativeLayout)findViewById;

            View findViewById2 = itemView.findViewById(R.id.prog);
            this.progressBar=(ProgressBar)findViewById2;

            View findViewById3 = itemView.findViewById(R.id.img);
            this.imageView=(ImageView)findViewById3;


            View findViewById4 = itemView.findViewById(R.id.title);
            this.titleView=(TextView)findViewById4;

            View findViewById5 = itemView.findViewById(R.id.subtitle);
            this.subtitleView=(TextView)findViewById5;

            View findViewById6 = itemView.findViewById(R.id.perc);
            this.percentView=(TextView)findViewById6;

            View findViewById7 = itemView.findViewById(R.id.star1);
            this.star1View=(ImageView)findViewById7;

            View findViewById8 = itemView.findViewById(R.id.star2);
            this.star2View=(ImageView)findViewById8;

            View findViewById9 = itemView.findViewById(R.id.star3);
            this.star3View=(ImageView)findViewById9;

            View findViewById10 = itemView.findViewById(R.id.check);
            this.checkView=(ImageView)findViewById10;

        }

        public final RelativeLayout getContainerView() { return this.containerView; }

        public final ProgressBar getProgressBar() { return this.progressBar; }

        public final ImageView getImageView() { return this.imageView; }

        public final TextView getTitleView() { return this.titleView; }

        public final TextView getSubtitleView() { return this.subtitleView; }

        public final TextView getPercentView() { return this.percentView; }

        public final ImageView getStar1View() { return this.star1View; }

        public final ImageView getStar2View() { return this.star2View; }

        public final ImageView getStar3View() { return this.star3View; }

        public final ImageView getCheckView() { return this.checkView; }

    }

}
