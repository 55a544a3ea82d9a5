/*
 * On a tap on the preview, builds an a instance seeded with the holder's current red, green and
 * blue packed by Color.rgb, attaches a ColorPickedListener tied to this opener, and shows it.
 */
package pl.net.zentator.shellymqtt.device;

import android.content.Context;
import android.graphics.Color;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import d.a.b.h.a;

import pl.net.zentator.shellymqtt.R;

class ColorPickerOpener implements View.OnClickListener {
    final BulbViewHolder bulbViewHolder;
    final Context context;
    final String httpLogin;
    final String httpPassword;

    ColorPickerOpener(BulbViewHolder bulbViewHolder, Context context, String httpLogin, String httpPassword) {
        this.bulbViewHolder = bulbViewHolder;
        this.context = context;
        this.httpLogin = httpLogin;
        this.httpPassword = httpPassword;
    }

    @Override
    public void onClick(View view) {
        a cp = new a();
        cp.M1(Color.rgb(bulbViewHolder.red, bulbViewHolder.green, bulbViewHolder.blue));
        cp.O1(new ColorPickedListener(this));
        cp.Y1(false);
        cp.Q1(context.getString(R.string.select_color));
        cp.a2(	Color.RED, 	Color.GREEN, 	Color.BLUE, 	Color.CYAN, 	Color.MAGENTA, 	Color.YELLOW);
        // The context must be an AppCompatActivity, whose support fragment manager shows it; the
        // select-color string also serves as the tag.
        cp.show(((AppCompatActivity)context).getSupportFragmentManager(), context.getString(R.string.select_color));
    }
}
