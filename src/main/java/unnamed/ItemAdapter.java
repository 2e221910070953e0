/*
 * A list adapter over an in-memory list of ListItem objects, showing each one as a ListItemView.
 * When the list passes back an existing view, it is reused and only its label and icon are set
 * again.
 */
package unnamed;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

public final class ItemAdapter extends BaseAdapter {

    List items = new ArrayList();
    private Context context;

    public ItemAdapter(Context ctx) {
        context = ctx;
    }

    public final void addItem(ListItem item) {
        items.add(item);
    }

    public final int getCount() {
        return items.size();
    }

    public final Object getItem(int pos) {
        return items.get(pos);
    }

    /**
     * The row position doubles as its id, so ids shift when items are inserted earlier in the
     * list.
     */
    public final long getItemId(int pos) {
        return pos;
    }

    public final View getView(int pos, View view, ViewGroup vg) {
        ListItemView itemView;
        if (view == null) {
            itemView = new ListItemView(context, (ListItem) items.get(pos));
        } else {
            // Any recycled view must be a ListItemView from this adapter, or the cast throws.
            itemView = (ListItemView) view;
        }
        itemView.setLabel(((ListItem) items.get(pos)).label);
        itemView.setIcon(((ListItem) items.get(pos)).icon);
        return itemView;
    }
}
