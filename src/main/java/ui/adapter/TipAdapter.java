/*
 * Shows a list of tips whose text lives in string resources. Each Tip holds a resource name, and
 * binding turns that name into text through resolveString.
 */
package ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import garrebex.daycounter.quitsmoking.R;

import kotlin.jvm.internal.Intrinsics;

import model.Tip;

public final class TipAdapter extends RecyclerView.Adapter<TipAdapter.ConsejoViewHolder> {

    private Context context;
    private ArrayList<Tip> items;


    public TipAdapter( Context mContext, ArrayList<Tip> item) {
        this.context = mContext;
        this.items = item;
    }

    // Looks up a string resource by its name in the application's package.
    public final String resolveString(String name) {

        Context applicationContext = context.getApplicationContext();
        // getIdentifier returns 0 when no string resource has that name, and getString(0) then
        // throws Resources.NotFoundException, so every tip name must match a string resource.
        String str = context.getResources().getString(context.getResources().getIdentifier(name,
                "string", applicationContext != null ? applicationContext.getPackageName() : null));
        return str;
    }

    @Override
    public void onBindViewHolder(ConsejoViewHolder holder, int position) {

        String name = items.get(position).getName();
        // A null name stops the bind here with a NullPointerException before the lookup.
        Intrinsics.checkNotNull(name);
        holder.getTipView().setText(resolveString(name));
    }

    @Override
    public ConsejoViewHolder onCreateViewHolder( ViewGroup parent, int viewType) {

        // Every row uses the same layout, so viewType is ignored; RecyclerView attaches the row,
        // not this call.
        View view = LayoutInflater.from(context).inflate(R.layout.consejo_item, parent, false);
        ConsejoViewHolder holder = new ConsejoViewHolder(view);

        return holder;


    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Caches the single text view found by id when the row is inflated.
     */
    public static final class ConsejoViewHolder extends RecyclerView.ViewHolder {
        private TextView tipView;


        public ConsejoViewHolder( View itemView) {
            super(itemView);
            View findViewById = itemView.findViewById(R.id.consejo);
            this.tipView=(TextView)findViewById;
        }

        public final TextView getTipView() { return this.tipView; }

    }

}
