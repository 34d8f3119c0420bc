// Stand-in for at.markushi.ui.CircleButton: an ImageView drawn over a blue circle that darkens
// while pressed.
package at.markushi.ui;

import android.content.Context;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.util.AttributeSet;
import android.widget.ImageView;

public class CircleButton extends ImageView {
    private static final int COLOR = 0xFF1565C0;
    private static final int PRESSED_COLOR = 0xFF0D47A1;

    public CircleButton(Context context) {
        super(context);
        init();
    }

    /**
     * Only platform attributes are used: unlike the library button, which takes its fill colour
     * from the layout, this stub always paints fixed blues.
     */
    public CircleButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        setClickable(true);
        setFocusable(true);
        StateListDrawable background = new StateListDrawable();
        background.addState(new int[] {android.R.attr.state_pressed}, circle(PRESSED_COLOR));
        background.addState(new int[0], circle(COLOR));
        setBackground(background);
    }

    private static ShapeDrawable circle(int color) {
        ShapeDrawable circle = new ShapeDrawable(new OvalShape());
        circle.getPaint().setColor(color);
        return circle;
    }
}
