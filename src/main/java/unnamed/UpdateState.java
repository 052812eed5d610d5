package unnamed;

public final class UpdateState {

    public int state = 0;

    public UpdateState() {
    }

    public UpdateState(int state) {
        setState(state);
    }

    // state 4 is final: once complete, the state no longer changes
    public final void setState(int state) {
        if (this.state == state || 4 == this.state) {
            return;
        }
        this.state = state;
    }

    public final boolean isComplete() {
        return 4 == state;
    }

    // an update was found and is being downloaded or sent
    public final boolean isInProgress() {
        return 0 != state && !isComplete();
    }

    // the file is being sent to the board (3 Wi-Fi init done, 7 starting upload, 8 transferring)
    public final boolean isBusy() {
        return 3 == state || 7 == state || 8 == state;
    }

    // transferring over the board session
    public final boolean isUpdating() {
        return 8 == state;
    }
}
