package unnamed;

/**
* Runs the first pass of the message loop on the queue thread.
*/
final class MessageLoopStarter implements Runnable {
	/** Stores the caller's queue when the object is constructed. */
	final InkMessageQueue queue;

	/**
	* Constructs a new instance and stores the specified arguments for use at
	* runtime.
	*
	* Arguments:
	* queue -- The parent queue.
	*/
	MessageLoopStarter(InkMessageQueue queue) {
		this.queue = queue;
	}

	/**
	* Always called on the queue thread; processes the queue's messages.
	*/
	@Override
	public final void run() {
		InkMessageQueue.processMessages(this.queue);
	}
}
