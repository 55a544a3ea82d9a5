package pl.net.zentator.shellymqtt.device;

import android.graphics.Color;

/**
 * Stores the picked colour's red, green and blue on the holder, dropping alpha. It then sends the
 * new state before repainting the swatch.
 */
class ColorPickedListener implements d.a.b.i.c<d.a.b.h.a> {
    final ColorSwatchClickListener swatchListener;

    ColorPickedListener(ColorSwatchClickListener swatchListener) {
        this.swatchListener = swatchListener;
    }

    @Override
    public void e(d.a.b.h.a argb, int color) {
        this.swatchListener.holder.red = Color.red(color);
        this.swatchListener.holder.green = Color.green(color);
        this.swatchListener.holder.blue = Color.blue(color);

        this.swatchListener.holder.sendColorState(this.swatchListener.context, this.swatchListener.httpLogin, this.swatchListener.httpPassword);
        this.swatchListener.holder.colorSwatch.setBackgroundColor(color);
    }
}
