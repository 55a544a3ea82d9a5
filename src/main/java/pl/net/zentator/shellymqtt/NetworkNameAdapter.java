/*
 * Shows network names as rows with a radio button, checking only the row at selectedPosition, and
 * deletes a network from both the list and the store. The two constructors give two roles. The one
 * taking names acts as the adapter. The one taking a RecyclerView and a listener builds a
 * GestureDetector, starts with an empty list, and is meant to be added as that recycler's touch
 * listener. Taps are detected in onInterceptTouchEvent and long presses in the detector callback,
 * and both turn the touch point into an adapter position.
 */
package pl.net.zentator.shellymqtt;

import android.content.Context;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

/**
 * Lists network names with the selected one marked. Built with a RecyclerView and an
 * ItemClickListener instead, it is that recycler's touch listener and reports taps and long
 * presses with the row position.
 */
public class NetworkNameAdapter extends RecyclerView.Adapter<NetworkNameAdapter.ViewHolder> implements RecyclerView.OnItemTouchListener {

    public interface ItemClickListener {
        void onItemClick(View view, int pos);

        void onItemLongClick(View view, int pos);
    }

    private Context context;
    private ArrayList<String> names = new ArrayList<>();
    /**
     * A value of -1 leaves every row unchecked.
     */
    private int selectedPosition = -1;

    private ItemClickListener clickListener;
    private GestureDetector gestureDetector;

    public NetworkNameAdapter(Context context, ArrayList<String> names) {
        this.context = context;
        this.names = names;
    }

    public NetworkNameAdapter(Context context, final RecyclerView recyclerView, ItemClickListener listener) {
        this.context = context;
        this.clickListener = listener;
        // The detector and its callbacks are tied to this recycler, so this instance must be added
        // as that recycler's touch listener.
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                // Returning true here is what makes onTouchEvent report the lift that ends a
                // single tap.
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                // The long press is reported at the press point while the finger is still down.
                View child = recyclerView.findChildViewUnder(e.getX(), e.getY());
                if (child != null && clickListener != null) {
                    int pos = recyclerView.getChildAdapterPosition(child);
                    // NO_POSITION is returned for a row that is being removed or not yet laid out,
                    // and such touches are ignored.
                    if (pos != RecyclerView.NO_POSITION) {
                        clickListener.onItemLongClick(child, pos);
                    }
                }
            }
        });
    }

    public Context getContext() {
        return context;
    }

    public void setNames(ArrayList<String> names) {
        this.names = names;
        notifyDataSetChanged();
    }

    public void setSelectedPosition(int selectedPosition) {
        this.selectedPosition = selectedPosition;
        // The whole set is notified because a change of selection affects two rows, the old one
        // and the new one.
        notifyDataSetChanged();
    }

    /**
     * Removes the row and the stored network of that name.
     */
    public void deleteItem(int pos) {
        // The name is read before removal because the store delete needs it. notifyItemRemoved
        // lets the rows below move up without rebinding the whole list.
        String name = names.get(pos);
        names.remove(pos);
        notifyItemRemoved(pos);
        new DatabaseManager().deleteNetwork(name, context);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.network_row, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        holder.nameView.setText(names.get(position));
        holder.selectedView.setChecked(position == selectedPosition);
    }

    @Override
    public int getItemCount() {
        return names.size();
    }

    @Override
    public boolean onInterceptTouchEvent(RecyclerView recyclerView, MotionEvent e) {
        // Every event goes to the detector, so it can time a long press. It answers true only for
        // the lift that ends a single tap.
        if (gestureDetector.onTouchEvent(e) && clickListener != null) {
            View child = recyclerView.findChildViewUnder(e.getX(), e.getY());
            if (child != null) {
                int pos = recyclerView.getChildAdapterPosition(child);
                if (pos != RecyclerView.NO_POSITION) {
                    clickListener.onItemClick(child, pos);
                }
            }
        }
        // Returning false never claims the gesture, so taps still reach the row views and
        // scrolling keeps working.
        return false;
    }

    @Override
    public void onTouchEvent(RecyclerView recyclerView, MotionEvent e) {
    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        TextView nameView;
        RadioButton selectedView;

        ViewHolder(View itemView) {
            super(itemView);
            nameView = itemView.findViewById(R.id.name);
            selectedView = itemView.findViewById(R.id.selected);
        }
    }
}
