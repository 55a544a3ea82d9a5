/*
 * Feeds a list of SettingsEntry objects to a RecyclerView and picks each row's layout from the
 * entry's type. getItemViewType passes the type straight through, onCreateViewHolder inflates the
 * switch layout only for type 3, and onBindViewHolder fills whichever holder it receives. Both
 * holders hook their row into one shared click handler that reports the position to the listener.
 * The listener may be set after the rows exist, because it is read at click time.
 */
package pl.net.zentator.shellymqtt;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

/**
 * Settings menu rows. Entry type 3 is a name with a switch; any other type is a name with a
 * description. A click on a row goes to the listener with the row position.
 */
public class SettingsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }

    /**
     * Entry type that selects the switch layout; every other value falls back to the
     * name-and-description row.
     */
    private static final int TYPE_SWITCH = 3;

    private Context context;
    private ArrayList<SettingsEntry> entries;
    private OnItemClickListener onItemClickListener;

    public SettingsAdapter(Context context, ArrayList<SettingsEntry> entries) {
        this.context = context;
        this.entries = entries;
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    @Override
    public int getItemViewType(int position) {
        return entries.get(position).getEntryType();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(context);
        if (viewType == TYPE_SWITCH) {
            return new SwitchRowHolder(inflater.inflate(R.layout.settings_switch_row, parent, false));
        }
        return new RowHolder(inflater.inflate(R.layout.settings_row, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        SettingsEntry entry = entries.get(position);
        // Dispatching on the holder class rather than the entry type means the cast always matches
        // the layout inflated for this view type.
        if (holder instanceof SwitchRowHolder) {
            SwitchRowHolder switchRow = (SwitchRowHolder) holder;
            switchRow.nameView.setText(entry.getName());
            // The switch is set from the entry on every bind, so after a toggle the entry must
            // already hold the new state or a rebind shows the old one.
            switchRow.entrySwitch.setChecked(entry.isSwitchState());
        } else {
            RowHolder row = (RowHolder) holder;
            row.nameView.setText(entry.getName());
            row.descriptionView.setText(entry.getDescription());
        }
    }

    @Override
    public int getItemCount() {
        return entries.size();
    }

    private void setRowClick(final RecyclerView.ViewHolder holder) {
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The position is read when the click happens, not when the holder is built,
                // because a recycled holder moves between positions.
                int position = holder.getAdapterPosition();
                // Clicks are dropped while no listener is set or while the row has no adapter
                // position, such as during its removal.
                if (onItemClickListener != null && position != RecyclerView.NO_POSITION) {
                    onItemClickListener.onItemClick(view, position);
                }
            }
        });
    }

    class RowHolder extends RecyclerView.ViewHolder {
        TextView nameView;
        TextView descriptionView;

        RowHolder(View itemView) {
            super(itemView);
            nameView = itemView.findViewById(R.id.name);
            descriptionView = itemView.findViewById(R.id.description);
            setRowClick(this);
        }
    }

    class SwitchRowHolder extends RecyclerView.ViewHolder {
        TextView nameView;
        SwitchCompat entrySwitch;

        SwitchRowHolder(View itemView) {
            super(itemView);
            nameView = itemView.findViewById(R.id.name);
            entrySwitch = itemView.findViewById(R.id.entry_switch);
            setRowClick(this);
        }
    }
}
