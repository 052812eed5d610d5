/*
 * Holds a drawing color both as a packed ARGB int and as four float channels from 0 to 1, together
 * with an opacity value and a mode.
 */
package unnamed;

import android.graphics.Color;

public final class ColorSettings {
    public float red;
    public float green;
    public float blue;
    public float alpha;
    public float opacity;

    private int color;

    public int mode;

    public ColorSettings() {
        this.color = Color.BLACK;
        this.opacity = 6.0f;
        this.mode = 0;
        setColor(this.color);
    }

    public ColorSettings(int mode, int color, float opacity) {
        this.opacity = 6.0f;
        this.color = Color.BLACK;
        this.mode = mode;
        if (this.mode < 0)
            this.mode = 0;
        this.color = color;
        this.opacity = opacity;
        setColor(this.color);
    }

    private void setColor(int col) {
        // Each channel is divided by 255; for example, 0xFF808080 gives red, green and blue of
        // about 0.502 and alpha of 1.0.
        red = Color.red(col) / 255.f;
        green = Color.green(col) / 255.f;
        blue = Color.blue(col) / 255.f;
        alpha = Color.alpha(col) / 255.f;
    }
}
