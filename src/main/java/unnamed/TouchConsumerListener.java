/*
 * Touch listener that reports every event as consumed, so touches on its view never reach that
 * view's own touch and click handling.
 */
package unnamed;

import android.view.MotionEvent;
import android.view.View;

import com.norletor.kapp.liveboard.LiveBoardLayout;

public final class TouchConsumerListener implements View.OnTouchListener {
    final LiveBoardLayout layout;

    public TouchConsumerListener(LiveBoardLayout layout) {
        this.layout = layout;
    }

    @Override
    public final boolean onTouch(View view, MotionEvent event) {
        return true;
    }
}
