/*
 * Manages one blocking server socket that listens on a configurable port and accepts a single
 * client at a time. setBindPort and setTimeout must come before open(), which creates the channel,
 * enables address reuse, binds on all local addresses and sets the accept timeout. accept() waits
 * for a client and stores its channel and socket; clientChannel() and clientSock() each hand over
 * their reference once, clearing it so a second call returns null. close() releases the listening
 * socket.
 */
package net.evravan.live_reporter_plus;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;

public class ServerSockControl {
    private final int INIT_BIND_PORT = 554; //デフォルトバインドポート
    private final int INIT_TIMEOUT = 3000; //デフォルトアクセプトタイムアウト

    private int mBindPort = INIT_BIND_PORT;
    private int mTimeout  = INIT_TIMEOUT;

    private ServerSocket      mServerSock   = null;
    private Socket            mClientSock   = null;
    private ServerSocketChannel mServerChannel = null;
    private SocketChannel mClientChannel = null;

    public void setBindPort(int bindPort){
        // Keeps only the low 16 bits, e.g. 74090 becomes 8554.
        mBindPort = bindPort&0x0000ffff;
    }

    public void setTimeout(int timeout){
        // Milliseconds, applied to the socket only in open().
        mTimeout = timeout;
    }

    public Socket clientSock(){
        // Passes the socket to the caller and forgets it, so the caller owns it afterwards.
        Socket csock = mClientSock;
        mClientSock = null;
        return(csock);
    }

    public SocketChannel clientChannel(){
        SocketChannel cchannel = mClientChannel;
        mClientChannel = null;
        return(cchannel);
    }

    //サーバソケットチャネルアクセプトエネーブル
    public boolean open(){
        boolean serverSockOpen = false;

        try {
            mServerChannel = ServerSocketChannel.open();
        }
        catch(IOException e){
            e.printStackTrace();
            return(serverSockOpen);
        }

        if(mServerChannel == null){
            return(serverSockOpen);
        }

        try {
            // Blocking mode is set so the socket's accept waits for a client up to the timeout.
            mServerChannel.configureBlocking(true);
        }
        catch(IOException e){
            e.printStackTrace();
            return(serverSockOpen);
        }

        mServerSock = mServerChannel.socket();

        try {
            // Address reuse must be enabled before bind to take effect.
            mServerSock.setReuseAddress(true);
        }
        catch(SocketException e){
            e.printStackTrace();
            return(serverSockOpen);
        }

        try {
            mServerSock.bind(new InetSocketAddress(mBindPort));
        }
        catch(IOException e){
            // A failed bind closes the socket and clears mServerSock; other failures leave it set.
            close();
            e.printStackTrace();
            return(serverSockOpen);
        }

        try {
            // With a timeout accept() returns false after mTimeout ms instead of waiting forever.
            mServerSock.setSoTimeout(mTimeout);
        }
        catch(SocketException e){
            e.printStackTrace();
            return(serverSockOpen);
        }

        mClientSock = null;
        serverSockOpen = true;

        return(serverSockOpen);
    }


    //サーバソケットのクローズ
    public void close(){
        // Nothing to close when open did not reach socket creation or a failed bind closed it.
        if (mServerSock == null) return;
        try {
            mServerSock.close();
        }
        catch(IOException e){
            e.printStackTrace();
        }
        mServerSock = null;
        return;
    }

    //サーバソケットチャネル/ソケットからのアクセプト処理
    public boolean accept(){
        boolean acceptExec = false;

        try {
            // Waits up to the timeout set in open for a client. Any failure returns false and stores no client.
            mClientChannel = mServerSock.accept().getChannel();
        }
        catch(SocketTimeoutException e){
            mClientChannel = null;
            return(acceptExec);
        }
        catch(IOException e){
            mClientChannel = null;
            e.printStackTrace();
            return(acceptExec);
        }
        catch(Exception e){
            mClientChannel = null;
            e.printStackTrace();
            return(acceptExec);
        }

        acceptExec = true;

        // The stored socket belongs to the accepted channel, so clientSock and clientChannel refer
        // to the same connection.
        mClientSock = mClientChannel.socket();

        return(acceptExec);
    }
}
