/*
 * Binds a list of stored feed records to grid cells, each shown as a button carrying the record's
 * title. A click parses the record's JSON feed data: if it holds a non-null "menuitems" entry, the
 * list screen opens for that feed type and item id, otherwise the detail screen opens for the
 * item. The category given at construction is passed to either screen unchanged.
 */
package nl.welvator.nva.adapter;

import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

import nl.welvator.nva.R;
import nl.welvator.nva.activity.ListDetailActivity;
import nl.welvator.nva.activity.ListViewActivity;
import nl.welvator.nva.model.FeedStorage;
import nl.welvator.nva.utilities.Constants.JsonFeed;
import nl.welvator.nva.utilities.ContentHelper;

public class GridAdapter extends BaseAdapter {

    /**
     * The appplicationcontext.
     */
    private Context context;

    /**
     * Log tag.
     */
    protected static final String LOG_TAG = "GridAdapter";

    /**
     * The menu items
     */
    private List<FeedStorage> items = null;

    /**
     * The active category.
     */
    String category;

    /**
     * Construct the grid.
     *
     * @param context  the application context
     * @param category the active category
     * @param items    the itemlist
     */
    public GridAdapter(final Context context, final String category, final List<FeedStorage> items) {
        super();
        this.context = context;
        this.category = category;
        this.items = items;
    }

    /*
     * (non-Javadoc)
     * @see android.widget.Adapter#getCount()
     */
    @Override
    public int getCount() {
        // The list given at construction must not be null, because the count and every bound cell
        // read it directly.
        return items.size();
    }

    /*
     * (non-Javadoc)
     * @see android.widget.Adapter#getItem(int)
     */
    @Override
    public Object getItem(int itemPosition) {
        return items.get(itemPosition);
    }

    /*
     * (non-Javadoc)
     * @see android.widget.Adapter#getItemId(int)
     */
    @Override
    public long getItemId(final int position) {
        // Every position reports id 0, so adapter item ids cannot tell cells apart.
        return 0;
    }

    /*
     * (non-Javadoc)
     * @see android.widget.Adapter#getView(int, android.view.View, android.view.ViewGroup)
     */
    @Override
    public View getView(final int position, View view, final ViewGroup viewGroup) {
        // Set the view for current row
        if (view == null) {
            // A layout is inflated only when no recycled view is handed in; a recycled view keeps
            // its old tag and listener, which the steps below overwrite for the new position.
            final LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = layoutInflater.inflate(R.layout.grid_item_button, null);
        }

        final FeedStorage menuItem = items.get(position);
        Button button = (Button) view.findViewById(R.id.button);
        button.setTypeface(ContentHelper.getTypeFace(context));
        button.setText(menuItem.getTitle());
        // The record travels as the button's tag, so the click handler reads whichever record the
        // button was last bound to rather than relying on the captured variable.
        button.setTag(menuItem);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                final FeedStorage menuItem = (FeedStorage) view.getTag();
                //Start requested feed.
                try {
                    // The stored feed data must be valid JSON text; if parsing fails, the click is
                    // only logged and no screen opens.
                    final JSONObject jsonData = new JSONObject(menuItem.getFeedData());
                    final JsonFeed jsonType = menuItem.getFeedType();
                    // isNull is true both when the key is absent and when its value is JSON null,
                    // so either case leads to the detail screen.
                    if (!jsonData.isNull("menuitems")) {
                        //Item has sub items: go to the overview list
                        final Intent intent = new Intent(view.getContext(), ListViewActivity.class);
                        intent.putExtra("jsonfeed", jsonType);
                        intent.putExtra("itemId", menuItem.getWelvatorId());
                        intent.putExtra("category", category);
                        intent.putExtra("loginValid", true);
                        view.getContext().startActivity(intent);
                    } else {
                        //Go to the detail page
                        ListDetailActivity.start(view.getContext(),
                                jsonType,
                                category,
                                -1,
                                menuItem.getWelvatorId(),
                                -1,
                                null, true);
                    }
                } catch (final JSONException e) {
                    Log.e(LOG_TAG, "JSONException: " + e);
                }
            }
        });
        // Padding is read from dimension resources on each bind; left and right are set to 0,
        // replacing any horizontal padding the inflated layout had.
        int paddingTop = viewGroup.getResources().getDimensionPixelSize(R.dimen.grid_item_button_padding_top);
        int paddingBottom = viewGroup.getResources().getDimensionPixelSize(R.dimen.grid_item_button_padding_bottom);
        view.setPadding(0, paddingTop, 0, paddingBottom);

        return view;
    }
}
