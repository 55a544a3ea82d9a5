package pl.net.zentator.shellymqtt.device;

import android.graphics.Color;

/**
 * Sends a picked color to the device, then paints the swatch.
 */
class ColorPickedListener implements d.a.b.i.c_2<d.a.b.h.a_2> {
    final ColorClickListener listener;

    ColorPickedListener(ColorClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void e(d.a.b.h.a_2 dialog, int color) {
        // The channels are stored first because sendTurnOn reads them from the holder.
        listener.holder.red = Color.red(color);
        listener.holder.green = Color.green(color);
        listener.holder.blue = Color.blue(color);
        listener.holder.sendTurnOn(listener.context, listener.httpLogin, listener.httpPassword);
        listener.holder.selectedColorView.setBackgroundColor(color);
    }
}
