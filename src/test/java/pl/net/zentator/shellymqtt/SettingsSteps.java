/*
 * Static steps that drive the settings UI as a user would and read back what it shows or stores.
 * Every step ends by running the main looper, so clicks, posted callbacks and fragment
 * transactions have settled before the caller asserts. Taps and long presses are real MotionEvents
 * at the centre of a row, while a swipe calls the list's ItemTouchHelper callback directly. Row
 * lookups go through TestSupport.row, which lays the list out first.
 */
package pl.net.zentator.shellymqtt;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import java.lang.reflect.Field;
import java.time.Duration;

import pl.net.zentator.shellymqtt.cache.Network;

/** The settings screens' steps as a user takes them: menu, rows tapped, long pressed and swiped. */
final class SettingsSteps {

    private SettingsSteps() {
    }

    static Fragment shown(MainActivity activity) {
        // Idling first commits any pending fragment transaction, so the fragment returned is the
        // one now in the container.
        TestSupport.idle();
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    /** The device list's options menu item "Settings". */
    static void openSettings(MainActivity activity) {
        shadowOf(activity).clickMenuItem(R.id.settings);
        TestSupport.idle();
    }

    /** A click on the settings menu row at this position. */
    static void menuEntry(MainActivity activity, int position) {
        RecyclerView menu = activity.findViewById(R.id.recyclerView_menu);
        TestSupport.row(menu, ""); // lays the menu out
        // The view holder is null if the position is not laid out, so a position beyond the menu
        // ends in a NullPointerException.
        menu.findViewHolderForAdapterPosition(position).itemView.performClick();
        TestSupport.idle();
    }

    static void tap(RecyclerView list, View row) {
        long down = SystemClock.uptimeMillis();
        // Both events share one down time, so the list treats them as a single gesture; an up
        // straight after the down is a tap.
        touch(list, row, MotionEvent.ACTION_DOWN, down);
        touch(list, row, MotionEvent.ACTION_UP, down);
        TestSupport.idle();
    }

    static void longPress(RecyclerView list, View row) {
        long down = SystemClock.uptimeMillis();
        touch(list, row, MotionEvent.ACTION_DOWN, down);
        // Advances the looper clock past the long-press timeout, plus 100 ms, so the posted
        // long-press check fires while the finger is still down.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 100));
        touch(list, row, MotionEvent.ACTION_UP, down);
        TestSupport.idle();
    }

    private static void touch(RecyclerView list, View row, int action, long down) {
        // Row coordinates are relative to the list, so left plus half the width (and likewise for
        // top and height) is the row's centre in the list's own space.
        MotionEvent event = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action,
                row.getLeft() + row.getWidth() / 2f, row.getTop() + row.getHeight() / 2f, 0);
        list.dispatchTouchEvent(event);
        // The event is returned to the pool once the list has handled it.
        event.recycle();
    }

    /** A left swipe reported by the list's ItemTouchHelper. */
    static void swipe(RecyclerView list, View row) throws Exception {
        // ItemTouchHelper attaches itself to a list as an item decoration, which is how it is
        // found here.
        for (int i = 0; i < list.getItemDecorationCount(); i++) {
            if (list.getItemDecorationAt(i) instanceof ItemTouchHelper) {
                // The helper keeps its callback in a private field, so reflection is needed to
                // call onSwiped directly, without a drag or an animation.
                Field callback = ItemTouchHelper.class.getDeclaredField("mCallback");
                callback.setAccessible(true);
                ((ItemTouchHelper.Callback) callback.get(list.getItemDecorationAt(i)))
                        .onSwiped(list.getChildViewHolder(row), ItemTouchHelper.LEFT);
                TestSupport.idle();
                return;
            }
        }
        fail("no swipe handler on the list");
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    static boolean selected(RecyclerView list, String name) {
        // Throws NullPointerException when no row contains the name.
        return ((RadioButton) TestSupport.row(list, name).findViewById(R.id.selected)).isChecked();
    }

    static Network network(String name) {
        // Queries the stored field "networkName" and returns null when no network has that name.
        return TestSupport.realm().where(Network.class).equalTo("networkName", name).findFirst();
    }
}
