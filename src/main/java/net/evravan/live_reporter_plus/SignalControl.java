/*
 * Sets a flag from a JVM shutdown hook, which loops can poll through terminate(); open() registers
 * the hook and close() removes it.
 */
package net.evravan.live_reporter_plus;

public class SignalControl {
	private boolean mTerminate = false;
	private Thread mHook;
    
    /**
     * Synchronized on the same monitor as the hook, so a poller sees the hook's write.
     */
    public synchronized boolean terminate() {
        return mTerminate;
    }
     
    public boolean open() {
        boolean result = true;
        mTerminate = false;
        Runtime.getRuntime().addShutdownHook(mHook = new Thread() { 
            public void run() {
                synchronized(SignalControl.this) {
                	mTerminate = true;
                }
            }
        });
     
        return result;
    }
     
    public void close() {
        Runtime.getRuntime().removeShutdownHook(mHook);
    }
}
