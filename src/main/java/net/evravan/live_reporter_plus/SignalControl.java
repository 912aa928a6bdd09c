package net.evravan.live_reporter_plus;

public class SignalControl {
	private boolean mTerminate = false;
    
    /**
     * Polled by loops that should stop. It becomes true once the runtime begins shutting down.
     */
    public synchronized boolean terminate() {
        return mTerminate;
    }
     
    public boolean open() {
        boolean result = true;
        mTerminate = false;
        Runtime.getRuntime().addShutdownHook(new Thread() { 
            public void run() {
                synchronized(this) {
                	mTerminate = true;
                }
            }
        });
     
        return result;
    }
     
    public void close() {
        Runtime.getRuntime().addShutdownHook(null);
    }
}
