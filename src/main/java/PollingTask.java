import java.io.IOException;

/**
 * Sends state and then receives an update every 100 ms until the game is finished. A failed write
 * means the other player is gone.
 */
final class PollingTask implements Runnable {
	private final TaxiCanvas2 poller;

	PollingTask(TaxiCanvas2 taxiCanvas2) {
		this.poller = taxiCanvas2;
	}

	public final void run() {
		while (!this.poller.finished) {
			try {
				this.poller.sendState();
				TaxiCanvas2.receiveUpdate(this.poller);
			} catch (IOException iOException) {
				try {
					this.poller.disconnected();
				} catch (InterruptedException interruptedException) {
					interruptedException.printStackTrace();
				}
			}
			try {
				Thread.sleep(100);
			} catch (InterruptedException interruptedException) {
				interruptedException.printStackTrace();
			}
		}
	}
}
