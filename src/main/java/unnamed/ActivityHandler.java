/*
 * Runs deferred work for a FragmentActivity on the handler's thread: message 1 completes a stop
 * only while the activity is still stopped, and message 2 resumes fragments, then runs their
 * pending actions.
 */
package unnamed;

import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;

public final class ActivityHandler extends Handler
{
	final FragmentActivity activity;
	
	public ActivityHandler(FragmentActivity activity)
	{
		this.activity = activity;
	}

	@Override
	public final void handleMessage(Message msg)
	{
		switch (msg.what)
		{
		case 1:
			if (this.activity.mStopped)
			{
				this.activity.doReallyStop(false);
			}
			break;
		case 2:
			this.activity.onResumeFragments();
			this.activity.mFragments.execPendingActions();
			break;
		default:
			super.handleMessage(msg);
			break;
		}
	}
}
