/*
 * Lets the user delete a RecyclerView row by swiping it left. While the row moves, a dark red
 * strip and a delete icon are painted in the space it uncovers. When the swipe completes, onSwiped
 * passes the row's adapter position to the adapter that the constructor received, and that
 * adapter's deleteItem does the removal. Dragging rows to reorder them is turned off.
 */
package pl.net.zentator.shellymqtt;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Swipe-left delete handler shared by two adapters. The constructor sets exactly one of
 * cachedDevicesAdapter and networkNameAdapter, and the other stays null.
 */
public class SwipeToDeleteCallback extends ItemTouchHelper.SimpleCallback {

    /**
     * Chooses which adapter onSwiped calls; it is true only after the CachedDevicesAdapter
     * constructor.
     */
    Boolean forCachedDevices = false;
    private CachedDevicesAdapter cachedDevicesAdapter;
    private NetworkNameAdapter networkNameAdapter;
    private Drawable deleteIcon;
    private final ColorDrawable background;

    public SwipeToDeleteCallback(CachedDevicesAdapter adapter)
    {
        // Drag flags of 0 disable dragging, so only left swipes are recognized.
        super(0, ItemTouchHelper.LEFT);
        cachedDevicesAdapter = adapter;
        forCachedDevices = true;
        background = new ColorDrawable(Color.parseColor("#B40000"));
        // The icon is loaded through the adapter's context, so the adapter must supply a context
        // at construction time.
        deleteIcon = ContextCompat.getDrawable(cachedDevicesAdapter.getContext(), R.drawable.delete_forever_24px);
    }
    public SwipeToDeleteCallback(NetworkNameAdapter adapter)
    {
        super(0, ItemTouchHelper.LEFT);
        networkNameAdapter = adapter;
        forCachedDevices = false;
        background = new ColorDrawable(Color.parseColor("#B40000"));
        deleteIcon = ContextCompat.getDrawable(networkNameAdapter.getContext(), R.drawable.delete_forever_24px);
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
        return false;
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        // The row's current position in the adapter, which deleteItem receives as its index.
        int position = viewHolder.getAdapterPosition();
        if (!forCachedDevices) {
            networkNameAdapter.deleteItem(position);
        } else {
            cachedDevicesAdapter.deleteItem(position);
        }
    }

    @Override
    public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
        // super applies the swipe translation to the row; what is drawn here sits beneath it, in
        // the uncovered area.
        super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
        View itemView = viewHolder.itemView;
        if(dX > 0) {
            background.setBounds(itemView.getLeft(), itemView.getTop(), itemView.getLeft() + ((int) dX) + 20, itemView.getBottom());
        } else if(dX < 0) {
            // The strip reaches 20 px past the moving edge so no gap shows. For example, dX = -150
            // on a row whose right edge is 1080 fills x 910..1080.
            background.setBounds(itemView.getRight() + ((int) dX) - 20, itemView.getTop(), itemView.getRight(), itemView.getBottom());
        } else {
            // At rest (dX 0) the strip collapses to an empty rectangle, so nothing is painted.
            background.setBounds(0, 0, 0, 0);
        }
        background.draw(c);
        // Centers the icon vertically and reuses the same gap from the side edge. A 120 px row
        // with a 48 px icon gives 36.
        int iconMargin = (itemView.getHeight() - deleteIcon.getIntrinsicHeight()) / 2;
        int iconTop = itemView.getTop() + (itemView.getHeight() - deleteIcon.getIntrinsicHeight()) / 2;
        int iconBottom = iconTop + deleteIcon.getIntrinsicHeight();

        if (dX > 0) {
            int iconLeft = itemView.getLeft() + iconMargin + deleteIcon.getIntrinsicWidth();
            int iconRight = itemView.getLeft() + iconMargin;
            deleteIcon.setBounds(iconLeft, iconTop, iconRight, iconBottom);
            background.setBounds(itemView.getLeft(), itemView.getTop(), itemView.getLeft() + ((int) dX) + 20, itemView.getBottom());
        } else if (dX < 0) {
            // For a left swipe the icon sits iconMargin in from the right edge. With right 1080,
            // margin 36 and width 48, it spans x 996..1044.
            int iconLeft = itemView.getRight() - iconMargin - deleteIcon.getIntrinsicWidth();
            int iconRight = itemView.getRight() - iconMargin;
            deleteIcon.setBounds(iconLeft, iconTop, iconRight, iconBottom);
            background.setBounds(itemView.getRight() + ((int) dX) - 20, itemView.getTop(), itemView.getRight(), itemView.getBottom());
        } else {
            background.setBounds(0, 0, 0, 0);
        }
        background.draw(c);
        // The icon is drawn last so that it sits over the red strip.
        deleteIcon.draw(c);
    }

}
