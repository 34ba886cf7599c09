/*
 * Shows a list of achievement categories, each row a title above a nested two-column grid. Binding
 * a row builds a fresh LogroAdapter for that category's achievements and passes it quitTimeMillis,
 * which this class only forwards. The innerAdapter field is shared across rows and holds only the
 * adapter built by the most recent bind.
 */
package ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import garrebex.daycounter.quitsmoking.R;

import model.AchievementCategory;

public final class AchievementAdapter extends RecyclerView.Adapter<AchievementAdapter.AchievementViewHolder> {

    private Context context;
    private LogroAdapter innerAdapter;
    private ArrayList<AchievementCategory> items;
    private long quitTimeMillis;


    public AchievementAdapter( Context mContext, ArrayList<AchievementCategory> item, long quitTimeMillis) {
        this.context = mContext;
        this.items = item;
        this.quitTimeMillis = quitTimeMillis;
    }

    @Override
    public AchievementViewHolder onCreateViewHolder( ViewGroup parent, int viewType) {

        // attachToRoot is false because RecyclerView attaches the row itself; the parent is still
        // passed so the row gets layout params from it.
        View view = LayoutInflater.from(context).inflate(R.layout.biglogro_item, parent, false);
        AchievementViewHolder holder = new AchievementViewHolder(view);

        return holder;
    }

    @Override
    public void onBindViewHolder(AchievementViewHolder holder, int position) {


        holder.getTitleView().setText(items.get(position).getTitle());
        holder.getLogrosList().setHasFixedSize(false);
        // A new two-span GridLayoutManager is set on every bind, replacing whatever a recycled
        // holder carried.
        holder.getLogrosList().setLayoutManager(new GridLayoutManager(context, 2));


        // With a null context no inner adapter is built, and setAdapter(null) leaves the grid
        // empty.
        innerAdapter = context != null ? new LogroAdapter(context,
                items.get(position).getAchievements(), quitTimeMillis) : null;
        holder.getLogrosList().setAdapter(innerAdapter);
        if (innerAdapter != null) {
            innerAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public int getItemCount() {
        // One row per category, read from the list given to the constructor, which is used
        // directly rather than copied.
        return items.size();
    }

    /**
     * Looks up the title view and the nested RecyclerView once, when the row is inflated.
     */
    public static final class AchievementViewHolder extends RecyclerView.ViewHolder {
        private TextView titleView;
        private RecyclerView logrosList;
        public AchievementViewHolder( View itemView) {
            super(itemView);
            View findViewById = itemView.findViewById(R.id.title);
            this.titleView=(TextView)findViewById;

            View findViewById2 = itemView.findViewById(R.id.logrosrec);
            this.logrosList=(RecyclerView)findViewById2;
        }

        public final TextView getTitleView() { return this.titleView; }

        public final RecyclerView getLogrosList() { return this.logrosList; }

    }
}
