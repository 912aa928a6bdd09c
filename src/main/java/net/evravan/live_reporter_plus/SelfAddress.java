/*
 * Collects the device's non-loopback IPv4 addresses into a singly linked list and hands them out
 * one at a time in a cycle. open() builds the list, which always ends in an empty node with no
 * address, and points the cursor at the head. getNextIPAddress returns the cursor's address and
 * advances, wrapping to the head before it reaches the empty end node; resetIPAddressPosition
 * rewinds the cursor to the head.
 */
package net.evravan.live_reporter_plus;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

public class SelfAddress {
    /**
     * List node; the link is held as Object and cast back to IPAddressLink wherever it is read.
     */
    private class IPAddressLink{
        private Object mNext;
        private String mIPAddress;

        public void setNext(Object next){
            mNext = next;
        }

        public Object next(){
            return(mNext);
        }

        public void setIPAddress(String ipAddress){
            mIPAddress = ipAddress;
        }

        public String ipAddress(){
            return(mIPAddress);
        }
    };

    private IPAddressLink mHead = null;
    private IPAddressLink mTail = null;
    private IPAddressLink mCurrent = null;

    public boolean open(){
        boolean openAddress = false;

        mHead = new IPAddressLink();
        if(mHead == null){
            return(openAddress);
        }

        openAddress = true;

        mTail = mHead;
        mTail.setNext(null);

        // Each address found fills the current tail and appends a fresh empty tail node.
        setupIPAddress();

        mCurrent = mHead;
        return(openAddress);
    }

    private void setupIPAddress(){
        Enumeration<NetworkInterface> netIFs = null;

        try {
            netIFs = NetworkInterface.getNetworkInterfaces();
            if(netIFs == null){
                return;
            }
        }
        catch(SocketException e){
            e.printStackTrace();
            return;
        }

        while(netIFs.hasMoreElements()){
            NetworkInterface netIF = netIFs.nextElement();
            // A null interface or a null address enumeration stops the scan of all remaining
            // interfaces, not just the current one.
            if(netIF == null){
                break;
            }

            Enumeration<InetAddress> ipAddrs = netIF.getInetAddresses();
            if(ipAddrs == null){
                break;
            }

            while(ipAddrs.hasMoreElements()){
                InetAddress ip = ipAddrs.nextElement();
                // Only IPv4 addresses that are not loopback are kept.
                if((ip != null)&&!ip.isLoopbackAddress()&&(ip instanceof Inet4Address)){
                    mTail.setIPAddress(ip.getHostAddress().toString());
                    mTail.setNext(new IPAddressLink());
                    IPAddressLink temp = (IPAddressLink)mTail.next();
                    temp.setNext(null);
                    mTail = temp;
                }
            }
        }
    }

    public void close(){
        IPAddressLink temp = null;
        while(mHead != null){
            temp = (IPAddressLink)mHead.next();
            mHead = null;
            if(temp == null){
                break;
            }
            mHead = (IPAddressLink)temp.next();
        }
        return;
    }

    public String getNextIPAddress(){
        String ipAddress = "";

        // Before open() there is no list, so a placeholder address is returned.
        if(mCurrent == null){
            ipAddress = "0.0.0.0";
            return(ipAddress);
        }

        IPAddressLink temp = (IPAddressLink)mCurrent.next();
        if(temp == null) {
            temp = mHead;
        }
        // Steps back to the head instead of moving onto the empty end node. With A, B and the end
        // node, calls return A, B, A, B; if no address was found the head is the end node and null
        // is returned.
        if(temp.next() == null){
            temp = mHead;
        }

        ipAddress = mCurrent.ipAddress();

        mCurrent = temp;

        return(ipAddress);
    }

    public void resetIPAddressPosition(){
        mCurrent = mHead;
        return;
    }
}
