/*
 * Opens a colour picker dialog seeded with the holder's current red, green and blue values. When a
 * colour comes back through the nested listener, it writes the colour's components into the
 * holder, pushes the new colour state to the device and repaints the swatch. The outer listener
 * keeps the holder, context and HTTP credentials, and the nested one reaches them through it.
 */
package pl.net.zentator.shellymqtt.device;

import android.content.Context;
import android.graphics.Color;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import pl.net.zentator.shellymqtt.R;

class ColorSwatchClickListener implements View.OnClickListener {
    final DeviceViewHolder4 holder;
    final Context context;
    final String httpLogin;
    final String httpPassword;

    ColorSwatchClickListener(DeviceViewHolder4 holder, Context context, String httpLogin, String httpPassword) {
        this.holder = holder;
        this.context = context;
        this.httpLogin = httpLogin;
        this.httpPassword = httpPassword;
    }

    @Override
    public void onClick(View view) {
        d.a.b.h.a dialog = new d.a.b.h.a();
        dialog.M1(Color.rgb(this.holder.red, this.holder.green, this.holder.blue));
        dialog.O1(new ColorPickedListener(this));
        dialog.Y1(false);
        dialog.Q1(context.getString(R.string.select_color));
        dialog.a2(Color.RED, Color.GREEN, Color.BLUE, Color.CYAN, Color.MAGENTA, Color.YELLOW);
        // The context must be an AppCompatActivity, because it is cast to one to get the support
        // fragment manager; any other Context throws ClassCastException here.
        dialog.show(((AppCompatActivity) context).getSupportFragmentManager(), context.getString(R.string.select_color));
    }

    static class ColorPickedListener implements d.a.b.i.c<d.a.b.h.a> {
        final ColorSwatchClickListener swatchListener;

        ColorPickedListener(ColorSwatchClickListener swatchListener) {
            this.swatchListener = swatchListener;
        }

        @Override
        public void e(d.a.b.h.a dialog, int color) {
            // The components are stored before sendColorState runs because that method builds its
            // request from these holder fields rather than from the picked colour.
            this.swatchListener.holder.red = Color.red(color);
            this.swatchListener.holder.green = Color.green(color);
            this.swatchListener.holder.blue = Color.blue(color);

            this.swatchListener.holder.sendColorState(this.swatchListener.context, this.swatchListener.httpLogin, this.swatchListener.httpPassword);
            this.swatchListener.holder.colorSwatch.setBackgroundColor(color);
        }
    }
}
