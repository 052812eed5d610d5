/*
 * Each scheduler tick simply calls the owner's start().
 */
package unnamed;

final class PeriodicTask2 implements Runnable {
    final NetworkLayer owner;

    PeriodicTask2(NetworkLayer owner) {
        this.owner = owner;
    }

    @Override
	public final void run()
    {
        owner.start();
    }

}
