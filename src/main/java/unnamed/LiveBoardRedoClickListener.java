/*
 * Handles clicks on the live board's redo control by asking the activity to redo and then closing
 * any popups open on the layout.
 */
package unnamed;

import android.view.View;

import com.norletor.kapp.LiveBoardActivity;
import com.norletor.kapp.liveboard.LiveBoardLayout;

public final class LiveBoardRedoClickListener implements View.OnClickListener {
  final LiveBoardLayout layout;
  final LiveBoardActivity activity;

  public LiveBoardRedoClickListener(LiveBoardLayout liveBoardLayout, LiveBoardActivity activity) {
    this.layout = liveBoardLayout;
    this.activity = activity;
  }

  @Override
  public final void onClick(View view) {
    // The clicked view is not used, so one listener can serve any view that should trigger redo.
    this.activity.redo();
    LiveBoardLayout.hidePopups(this.layout);
  }
}
