/*
 * Adapts a SessionPresenter to ITimestampProvider, so each generated timestamp is the presenter's
 * current session duration.
 */
package com.norletor.kapp.liveboard;

import com.norletor.enw.whiteboardlite.ITimestampProvider;

import unnamed.SessionPresenter;

/**
 * Supplies timestamps taken from the session presenter.
 */
class LiveBoardLayoutClosure2 implements ITimestampProvider {
    final LiveBoardLayout layout;
    final SessionPresenter sessionPresenter;

    LiveBoardLayoutClosure2(LiveBoardLayout layout, SessionPresenter sessionPresenter2) {
        this.layout = layout;
        this.sessionPresenter = sessionPresenter2;
    }
    
    @Override
    public long generateTimestamp() {
        // Nothing is cached here; each call asks the presenter again.
        return sessionPresenter.getSessionDuration();
    }
}
