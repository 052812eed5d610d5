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
}
