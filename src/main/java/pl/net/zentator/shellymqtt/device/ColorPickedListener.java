package pl.net.zentator.shellymqtt.device;

import android.graphics.Color;

import d.a.b.h.a_2;
import d.a.b.i.c_2;

/**
 * Stores only the RGB components, dropping alpha, and sends before updating the preview. The mode
 * is left unchanged.
 */
class ColorPickedListener implements c_2<a_2> {

    final ColorPickerOpener colorPickerOpener;

    ColorPickedListener(ColorPickerOpener colorPickerOpener) {
        this.colorPickerOpener = colorPickerOpener;
    }

    @Override
    public void e(a_2 picker, int color) {
        colorPickerOpener.bulbViewHolder.red = Color.red(color);
        colorPickerOpener.bulbViewHolder.green = Color.green(color);
        colorPickerOpener.bulbViewHolder.blue = Color.blue(color);
        colorPickerOpener.bulbViewHolder.sendState(colorPickerOpener.context, colorPickerOpener.httpLogin, colorPickerOpener.httpPassword);
        colorPickerOpener.bulbViewHolder.colorPreview.setBackgroundColor(color);
    }
}
