/*
 * Sends the same outgoing datagram buffers to a fixed-size table of destination slots over one UDP
 * DatagramChannel, and receives incoming datagrams on that channel. Callers set the table size
 * with setClient and the local port with setPortNumber, then call open, which builds the table and
 * binds the channel. A destination is staged in a scratch record through setNewAddress, setNewSSRC
 * and setNewSequenceNumber, then copied into a free slot by setNewClient or matched and cleared by
 * removeExistClient. write walks the used slots and exposes the current one to the prepare
 * callback through mCurIndex; read hands each received buffer to the read callback.
 */
package net.evravan.live_reporter_plus;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.nio.InvalidMarkException;
import java.nio.channels.DatagramChannel;

public class MultiSock {
    /**
     * Per-destination state for one slot; usedFlag marks the slot as taken, and lastRTCP holds the
     * wall-clock milliseconds of registration, or 0 once the slot is cleared.
     */
    private class SocketInfo {
        private boolean mUsedFlag;
        private InetSocketAddress mDestAddr;
        private int mSeqNumber;
        private long mSSRC;
        private long mLastRTCP;

        public SocketInfo() {
        }

        public void setUsedFlag(boolean usedFlag) {
            mUsedFlag = usedFlag;
        }

        public boolean usedFlag() {
            return mUsedFlag;
        }

        public void setDestAddress(InetSocketAddress address) {
            mDestAddr = address;
        }

        public InetSocketAddress destAddress() {
            return mDestAddr;
        }

        public void setSequenceNumber(int seqNumber) {
            mSeqNumber = seqNumber;
        }

        public int sequenceNumber() {
            return mSeqNumber;
        }

        /**
         * Plain int increment, so after Integer.MAX_VALUE it wraps to Integer.MIN_VALUE.
         */
        public void updateSequenceNumber() {
            mSeqNumber++;
        }

        public void setSSRC(long ssrc) {
            mSSRC = ssrc;
        }

        public long ssrc() {
            return mSSRC;
        }

        public void setLastRTCP(long time) {
            mLastRTCP = time;
        }

        public long lastRTCP() {
            return mLastRTCP;
        }
    }

    /**
     * Datagrams longer than this are cut to 2048 bytes, because DatagramChannel.receive drops
     * whatever does not fit in the buffer.
     */
    private final int READ_BUF_LEN = 2048;
    private InetSocketAddress mAddress;
    private int mPortNumber;
    private DatagramChannel mSocket = null;
    private PrepareBufferCallback mPrepareCallback = null;
    /**
     * Number of slots in mSocketInfos; mClientCount is the number of used slots, recounted after
     * each add or remove.
     */
    private int mClient;
    private int mClientCount;
    private SocketInfo[] mSocketInfos = null;
    /**
     * Scratch record filled by the setNew* methods; it is never itself part of the slot table.
     */
    private SocketInfo mCurSocketInfo = null;
    /**
     * Slot that write is sending to, set before the prepare callback runs so that sequenceNumber
     * and ssrc return that destination's values.
     */
    private int mCurIndex;
    private int mObjectID = 0;
    private ByteBuffer mReadByte;
    private byte[] mReadBuf;
    private int mReadLen;
    private ReadPacketCallback mReadCallback;
    private boolean mIsDebug = false;

    public void setIsDebug(boolean isDebug) {
        mIsDebug = isDebug;
    }

    private void debugOut(String str) {
        if (!mIsDebug) return;
    }

    public void setPrepareBufferCallback(PrepareBufferCallback callback) {
        mPrepareCallback = callback;
    }

    public void setReadPacketCallback(ReadPacketCallback callback) {
        mReadCallback = callback;
    }

    public void setPortNumber(int number) {
        mPortNumber = number;
    }

    public void setClient(int client) {
        mClient = client;
    }

    /**
     * Inside the prepare callback this is the value before this send's increment: a slot staged
     * with 100 sends 100 and then stores 101.
     */
    public int sequenceNumber() {
        return mSocketInfos[mCurIndex].sequenceNumber();
    }

    public long ssrc() {
        return mSocketInfos[mCurIndex].ssrc();
    }

    public void setCurIndex(int index) {
        mCurIndex = index;
    }

    public void setNewAddress(InetSocketAddress address) {
        mCurSocketInfo.setDestAddress(address);
    }

    public void setNewSSRC(long ssrc) {
        mCurSocketInfo.setSSRC(ssrc);
    }

    public void setNewSequenceNumber(int number) {
        mCurSocketInfo.setSequenceNumber(number);
    }

    public int clientCount() {
        return mClientCount;
    }

    public void setObjectID(int id) {
        mObjectID = id;
    }

    /**
     * Returns false for a null or unresolved address, for an address already held by a slot, or
     * when every slot is used. Otherwise the first free slot takes the staged address, SSRC and
     * sequence number.
     */
    public boolean setNewClient() {
        boolean status = false;
        if ((mCurSocketInfo.destAddress() == null) ||
                (mCurSocketInfo.destAddress().isUnresolved()))
            return status;

        int i;
        for (i = 0; i < mClient; i++) {
            // Unused slots hold a null address, so equals never matches them and only registered
            // destinations count as duplicates.
            if (mCurSocketInfo.destAddress().equals(mSocketInfos[i].destAddress()))
                break;
        }
        if (i < mClient)
            return status;

        for (i = 0; i < mClient; i++) {
            if (!mSocketInfos[i].usedFlag())
                break;
        }
        if (i < mClient) {
            mSocketInfos[i].setUsedFlag(true);
            mSocketInfos[i].setDestAddress(mCurSocketInfo.destAddress());
            mSocketInfos[i].setSSRC(mCurSocketInfo.ssrc());
            mSocketInfos[i].setSequenceNumber(mCurSocketInfo.sequenceNumber());
            mSocketInfos[i].setLastRTCP(System.currentTimeMillis());
            // Recounted by scanning the whole table rather than incremented, so the count always
            // matches the used flags.
            mClientCount = 0;
            for (i = 0; i < mClient; i++) {
                if (mSocketInfos[i].usedFlag())
                    mClientCount++;
            }
            status = true;
        }

        return status;
    }

    /**
     * Clears the first used slot whose address equals the staged one; if no slot matches, nothing
     * changes.
     */
    public void removeExistClient() {
        int i;
        for (i = 0; i < mClient; i++) {
            if ((mSocketInfos[i].usedFlag()) &&
                    (mCurSocketInfo.destAddress().equals(mSocketInfos[i].destAddress())))
                break;
        }

        if (i < mClient) {
            mSocketInfos[i].setUsedFlag(false);
            mSocketInfos[i].setDestAddress(null);
            mSocketInfos[i].setSSRC(0);
            mSocketInfos[i].setSequenceNumber(0);
            mSocketInfos[i].setLastRTCP(0);
            mClientCount = 0;
            for (i = 0; i < mClient; i++) {
                if (mSocketInfos[i].usedFlag())
                    mClientCount++;
            }
        }
    }

    /**
     * setClient and setPortNumber must be called first. A client count of 0 gives an empty table,
     * so write then sends nothing. Port 0 lets the system choose a free port.
     */
    public boolean open() {
        mReadBuf = new byte[READ_BUF_LEN];
        if (mReadBuf == null)
            return false;
        mReadByte = ByteBuffer.wrap(mReadBuf);
        mCurSocketInfo = new SocketInfo();
        if (mCurSocketInfo == null)
            return false;
        mSocketInfos = new SocketInfo[mClient];
        int i;
        for (i = 0; i < mClient; i++) {
            mSocketInfos[i] = new SocketInfo();
            if (mSocketInfos[i] == null)
                break;
            mSocketInfos[i].setUsedFlag(false);
        }
        if (i < mClient)
            return false;

        try {
            mSocket = DatagramChannel.open();
        } catch (IOException e) {
            e.printStackTrace();
            close();
            return false;
        }

        if (mSocket == null) {
            close();
            return false;
        }

        try {
            // Address reuse must be set before bind to affect it.
            mSocket.socket().setReuseAddress(true);
        } catch (SocketException e) {
            e.printStackTrace();
            close();
            return false;
        }

        try {
            mSocket.socket().bind(new InetSocketAddress(mPortNumber));
        } catch (SocketException e) {
            e.printStackTrace();
            close();
            return false;
        }

        try {
            // In non-blocking mode receive returns at once when nothing is queued, so read never
            // waits.
            mSocket.configureBlocking(false);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }

    /**
     * Each field is checked for null first, so close can run after an open that stopped partway.
     */
    public void close() {
        if (mSocketInfos != null) {
            for (int i = 0; i < mSocketInfos.length; i++) {
                if (mSocketInfos[i] != null) {
                    mSocketInfos[i] = null;
                }
            }
            mSocketInfos = null;
        }

        if (mReadBuf != null)
            mReadBuf = null;

        if (mSocket != null) {
            try {
                mSocket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            mSocket = null;
        }
    }

    /**
     * For each used slot the buffers are marked, patched by the callback, sent and rewound, so
     * every destination gets the same bytes with its own header values. Failures are only printed,
     * and the result is always true.
     */
    boolean write(ByteBuffer[] buf) {
        for (int i = 0; i < mClient; i++) {
            if (!mSocketInfos[i].usedFlag())
                continue;

            mCurIndex = i;
            for (ByteBuffer byteBuffer : buf) {
                // The mark records where the payload starts, so reset can undo the position change
                // that the write makes.
                byteBuffer.mark();
            }

            if (mPrepareCallback != null)
                mPrepareCallback.prepareBuffer(buf, mObjectID);

            mSocketInfos[i].updateSequenceNumber();

            try {
                // DatagramChannel.write needs a connected channel, so each send connects to one
                // destination and disconnects afterwards. The next slot can then connect
                // elsewhere, and receive accepts datagrams from any sender.
                mSocket.connect(mSocketInfos[i].destAddress());
            } catch (IOException e) {
                e.printStackTrace();
                continue;
            }
            try {
                mSocket.write(buf);
            } catch (IOException e) {
                e.printStackTrace();
            }
            try {
                mSocket.disconnect();
            } catch (IOException e) {
                e.printStackTrace();
            }

            for (ByteBuffer byteBuffer : buf) {
                try {
                    // An InvalidMarkException means the mark was discarded, for example by the
                    // callback setting a position below it; it is ignored and the buffer stays
                    // where the write left it.
                    byteBuffer.reset();
                } catch (InvalidMarkException ime) {
                }
            }

        }
        return true;
    }

    /**
     * The callback gets the buffer as receive left it, not flipped: its position is just past the
     * data, or 0 if nothing arrived or receive failed. Without a callback the result is true.
     */
    public boolean read() {
        boolean status = true;
        try {
            // write() leaves the channel unconnected, so receive, which needs no connection.
            mSocket.receive(mReadByte);
        } catch (IOException e) {
            e.printStackTrace();
        }

        if (mReadCallback != null)
            status = mReadCallback.readPacketBuffer(mReadByte);

        // Resets position and limit so the next receive fills the buffer from the start.
        mReadByte.clear();

        return status;
    }

}
