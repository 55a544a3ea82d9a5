/*
 * When e is called with a packed ARGB color, splits it into the bulb holder's red, green and blue
 * fields, sends the full state through sendState with the opener's credentials, and paints the
 * preview with that color.
 */
package pl.net.zentator.shellymqtt.device;

import android.graphics.Color;

import d.a.b.h.a;
import d.a.b.i.c;

class ColorPickedListener implements c<a> {

    final ColorPickerOpener colorPickerOpener;

    ColorPickedListener(ColorPickerOpener colorPickerOpener) {
        this.colorPickerOpener = colorPickerOpener;
    }

    @Override
    public void e(a picker, int color) {
        colorPickerOpener.bulbViewHolder.red = Color.red(color);
        colorPickerOpener.bulbViewHolder.green = Color.green(color);
        colorPickerOpener.bulbViewHolder.blue = Color.blue(color);
        colorPickerOpener.bulbViewHolder.sendState(colorPickerOpener.context, colorPickerOpener.httpLogin, colorPickerOpener.httpPassword);
        colorPickerOpener.bulbViewHolder.colorPreview.setBackgroundColor(color);
    }
}
