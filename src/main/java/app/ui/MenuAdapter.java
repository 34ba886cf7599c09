/*
 * Shows a list of AppInfo entries as rows with a title and an icon, and opens an entry's app
 * through MainActivity when its icon is tapped. Each icon is first looked up as a bundled drawable
 * named after the icon name up to its first dot. When that lookup fails, Glide loads the icon URL
 * into the row instead. onMenuImgClicked passes the entry's package name and link to
 * MainActivity.openApp.
 */
package app.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.load.DecodeFormat;

import kotlin.jvm.internal.Intrinsics;

import java.util.ArrayList;

import model.AppInfo;

import com.bumptech.glide.request.RequestOptions;

import garrebex.daycounter.quitsmoking.MainActivity;
import garrebex.daycounter.quitsmoking.R;

import kotlin.text.StringsKt;

public final class MenuAdapter extends RecyclerView.Adapter<MenuAdapter.MenuViewHolder> {
    private MainActivity activity;
    private Context context;
    private ArrayList<AppInfo> items;

    public static final class MenuViewHolder extends RecyclerView.ViewHolder {
        private ImageView menuImg;
        private TextView title;

        public MenuViewHolder(View itemView) {
            super(itemView);
            Intrinsics.checkNotNullParameter(itemView, "itemView");
            View findViewById = itemView.findViewById(R.id.title);
            Intrinsics.checkNotNullExpressionValue(findViewById, "itemView.findViewById(R.id.title)");
            this.title = (TextView) findViewById;
            View findViewById2 = itemView.findViewById(R.id.menuImg);
            Intrinsics.checkNotNullExpressionValue(findViewById2, "itemView.findViewById(R.id.menuImg)");
            this.menuImg = (ImageView) findViewById2;
        }

        public final ImageView getMenuImg() {
            return this.menuImg;
        }

        public final TextView getTitle() {
            return this.title;
        }
    }

    public MenuAdapter(Context mContext, MainActivity activity, ArrayList<AppInfo> item) {
        Intrinsics.checkNotNullParameter(mContext, "mContext");
        Intrinsics.checkNotNullParameter(activity, "activity");
        Intrinsics.checkNotNullParameter(item, "item");
        this.context = mContext;
        this.activity = activity;
        this.items = item;
    }

    @Override
    public int getItemCount() {
        return this.items.size();
    }

    /**
     * The outer catch swallows any exception thrown while binding, so a row that fails keeps
     * whatever was set before the failure.
     */
    @Override
    public void onBindViewHolder(MenuViewHolder holder, final int position) {
        Intrinsics.checkNotNullParameter(holder, "holder");
        try {
            holder.getTitle().setText(this.items.get(position).getTitle());
            try {
                // Example: an icon name of "ic_app.png" splits to "ic_app", which is looked up as
                // a drawable in this app's package; getIdentifier returns 0 when there is none,
                // getDrawable(0) then throws, and control moves to the URL fallback.
                int imgRid = this.context.getResources().getIdentifier(StringsKt.split(this.items.get(position).getIconName(), new String[]{"."}, false, 0).get(0), "drawable", this.context.getApplicationInfo().packageName);
                holder.getMenuImg().setImageDrawable(this.context.getResources().getDrawable(imgRid));
            } catch (Exception e) {
                // no bundled drawable for this icon: load it from its URL instead
                com.bumptech.glide.RequestManager requestManager = com.bumptech.glide.Glide.with(this.context);
                String iconUrl = this.items.get(position).getIconUrl();
                // Glide shows the placeholder for a null icon URL, so the row still gets its own
                // click listener below.
                requestManager.load(iconUrl).centerCrop().placeholder(R.drawable.defimg).format(DecodeFormat.PREFER_RGB_565).apply(new RequestOptions().override(150, 150)).fitCenter().into(holder.getMenuImg());
            }
            // Only the icon receives the click, not the whole row.
            holder.getMenuImg().setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View it) {
                    MenuAdapter.onMenuImgClicked(MenuAdapter.this, position, it);
                }
            });
        } catch (Exception ignored) {
        }
    }

    /**
     * Both the package name and the link must be non-null; checkNotNull throws a
     * NullPointerException before openApp is reached if either is null.
     */
    private static final void onMenuImgClicked(MenuAdapter adapter, int position, View it) {
        Intrinsics.checkNotNullParameter(adapter, "this$0");
        MainActivity mainActivity = adapter.activity;
        String packageName = adapter.items.get(position).getPackageName();
        Intrinsics.checkNotNull(packageName);
        String link = adapter.items.get(position).getLink();
        Intrinsics.checkNotNull(link);
        mainActivity.openApp(packageName, link);
    }

    @Override
    public MenuViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Intrinsics.checkNotNullParameter(parent, "parent");
        // attachToRoot is false because RecyclerView adds the row itself; the parent is passed
        // only for its layout params.
        View view = LayoutInflater.from(this.context).inflate(R.layout.menu_item, parent, false);
        Intrinsics.checkNotNullExpressionValue(view, "view");
        return new MenuViewHolder(view);
    }
}
