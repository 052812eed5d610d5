package unnamed;

import android.view.View;

import com.norletor.kapp.LiveBoardActivity;

/** The sharing popup's send-link button: sends the viewing link. */
public final class SendLinkButtonListener implements View.OnClickListener {
    final LiveBoardActivity activity;

    public SendLinkButtonListener(LiveBoardActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        activity.sendLink();
    }
}
