/*
 * Handles clicks on a row's selected-colour swatch and writes the result back to that row. onClick
 * creates a d.a.b.h.a, configures it with the holder's current colour, a ColorPickedListener and
 * six preset colours, and shows it with the activity's fragment manager. When
 * ColorPickedListener.e later receives a colour, it stores the channels in the holder, sends a
 * turn-on command through sendTurnOn, and repaints the swatch.
 */
package pl.net.zentator.shellymqtt.device;

import android.content.Context;
import android.graphics.Color;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import pl.net.zentator.shellymqtt.R;

class ColorClickListener implements View.OnClickListener {
    final DeviceViewHolder2 holder;
    final Context context;
    final String httpLogin;
    final String httpPassword;

    ColorClickListener(DeviceViewHolder2 holder, Context context, String httpLogin, String httpPassword) {
        this.holder = holder;
        this.context = context;
        this.httpLogin = httpLogin;
        this.httpPassword = httpPassword;
    }

    @Override
    public void onClick(View view) {
        d.a.b.h.a picker = new d.a.b.h.a();
        // The holder's channels are packed into one ARGB int. Before any status arrives they are
        // all 0, which gives black.
        picker.M1(Color.rgb(holder.red, holder.green, holder.blue));
        picker.O1(new ColorPickedListener(this));
        picker.Y1(false);
        picker.Q1(context.getString(R.string.select_color));
        picker.a2(Color.RED, Color.GREEN, Color.BLUE, Color.CYAN, Color.MAGENTA, Color.YELLOW);
        // Context must be an AppCompatActivity, or this cast throws ClassCastException.
        picker.show(((AppCompatActivity)context).getSupportFragmentManager(),context.getString(R.string.select_color));
    }

    static class ColorPickedListener implements d.a.b.i.c<d.a.b.h.a> {
        final ColorClickListener listener;

        ColorPickedListener(ColorClickListener listener) {
            this.listener = listener;
        }

        @Override
        public void e(d.a.b.h.a dialog, int color) {
            // The colour is split into 0–255 channels and its alpha is dropped. The channels must
            // be stored before sendTurnOn, because it reads them from the holder.
            listener.holder.red = Color.red(color);
            listener.holder.green = Color.green(color);
            listener.holder.blue = Color.blue(color);
            // Over MQTT this publish is skipped while the holder's updating flag is set.
            listener.holder.sendTurnOn(listener.context, listener.httpLogin, listener.httpPassword);
            listener.holder.selectedColorView.setBackgroundColor(color);
        }
    }
}
