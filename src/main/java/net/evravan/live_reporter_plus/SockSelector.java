/*
 * Wraps a NIO Selector that waits for read readiness. open() creates the selector, and it must run
 * before setChannel() or doSelect(). setChannel() switches a channel to non-blocking mode and
 * registers it for OP_READ, attaching whatever object is set at that moment. doSelect() waits up
 * to the timeout and passes each readable key's channel and attachment to the callback.
 */
package net.evravan.live_reporter_plus;

import java.io.IOException;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.SelectableChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.util.Iterator;

public class SockSelector {
    /**
     * In milliseconds.
     */
    private final int INIT_SELECT_TIMEOUT = 1000;
    private Selector mSelector;
    private ReadableSockCallback mReadableCallback;
    private int mSelectTimeout = INIT_SELECT_TIMEOUT;
    private Object mAttachObj;

    public void setReadableCallback(ReadableSockCallback callback) {
        mReadableCallback = callback;
    }
    /**
     * Passed to Selector.select(long): 0 blocks until a channel is ready, and a negative value
     * makes select throw IllegalArgumentException.
     */
    public void setSelectTimeout(int millisec) {
        mSelectTimeout = millisec;
     }
    public void setAttachObj(Object attachObj) {
        mAttachObj = attachObj;
    }
    public void setChannel(SelectableChannel channel) {
        if (channel != null) {
            try {
                channel.configureBlocking(false);
            } catch (IOException e) {
                e.printStackTrace();
            }
            // The attachment is captured at registration, so setAttachObj must come before
            // setChannel for each channel.
            if (mAttachObj == null) {
	            try {
	                channel.register(mSelector, SelectionKey.OP_READ);
	            } catch (ClosedChannelException e) {
	                e.printStackTrace();
	            } 
            }
            else {
	            try {
	                channel.register(mSelector, SelectionKey.OP_READ, mAttachObj);
	            } catch (ClosedChannelException e) {
	                e.printStackTrace();
	            } 
            }
        }
    }
    public boolean open() {
         
        try {
            mSelector = Selector.open();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return (mSelector != null);
    }
    public void close() {
        if (mSelector != null) {
            try {
                mSelector.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            mSelector = null;
        }
         
    }
    public boolean doSelect() {
     
        try {
            // Returns false on a timeout with no ready channel. After an IOException it still goes
            // on to scan the selected-key set.
            if (mSelector.select(mSelectTimeout) <= 0){
                return false;
            }
        } catch (IOException e) {
            e.printStackTrace();
            
        }
        
        final Iterator<SelectionKey> it = mSelector.selectedKeys().iterator();
        while (it.hasNext()) {
            SelectionKey key = it.next();
            // The selector never clears its selected-key set itself, so each key is removed here
            // to avoid handling it again on the next call.
            it.remove();
            if (key.isReadable()) {
                if (mReadableCallback != null) {
                    // The callback runs on the thread that calls doSelect.
                    mReadableCallback.readableSocketCallback(key.channel(), key.attachment());
                }
            }
        }
     
        return true;
    }
}
