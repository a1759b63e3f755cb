/*
 * Runs a SOCKS5 proxy on a loopback port that requires a random username and password made per
 * instance, and relays TCP CONNECT streams and UDP ASSOCIATE datagrams through sockets passed to
 * VpnService.protect, which keeps their traffic off the VPN tunnel. start opens the server and a
 * listener thread that wraps each accepted loopback connection in a ClientTask on the shared pool.
 * handle negotiates the session and hands off to connectTcp or associateUdp. The running flag, the
 * clients set and the pool are shared by every path, and close stops all three.
 */
package com.calravio.ussd;

import android.net.VpnService;
import android.util.Log;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

final class CalraVioFirewallSocksV540 implements AutoCloseable {
    /**
     * Times are in milliseconds; UDP_TIMEOUT only bounds each receive, so the relay loops recheck
     * their flags about every 3 seconds.
     */
    private static final int READ_TIMEOUT = 15_000; private static final int CONNECT_TIMEOUT = 10_000; private static final int IDLE_TIMEOUT = 45_000; private static final int UDP_TIMEOUT = 3_000; private static final int UDP_BUFFER = 65_535;
    /**
     * The SynchronousQueue holds no tasks, so once 192 threads are busy, execute and submit throw
     * RejectedExecutionException, which every caller catches. Daemon threads keep the pool from
     * holding the process open.
     */
    private final ExecutorService pool=new ThreadPoolExecutor(8,192,45L,TimeUnit.SECONDS,new SynchronousQueue<>(),runnable->{Thread thread=new Thread(runnable,"calravio-fw-proxy");thread.setDaemon(true);return thread;},new ThreadPoolExecutor.AbortPolicy());
    /**
     * Open client sockets are tracked so that close can break handler threads out of blocking
     * reads.
     */
    private final Set<Socket> clients=ConcurrentHashMap.newKeySet();
    /**
     * The ASCII byte forms of the credentials are what handle compares against.
     */
    private final VpnService vpn; final String username; final String password; private final byte[] usernameBytes; private final byte[] passwordBytes; private ServerSocket server; private Thread listener; private volatile boolean running=false;

    /**
     * Each credential is 32 lowercase hex characters built from 16 random bytes.
     */
    public CalraVioFirewallSocksV540(VpnService vpn){this.vpn=vpn;SecureRandom r=new SecureRandom();username=token(r);password=token(r);usernameBytes=username.getBytes(StandardCharsets.US_ASCII);passwordBytes=password.getBytes(StandardCharsets.US_ASCII);}
    // Listens on loopback only; remote peers are dropped right after accept.
    public synchronized int start() throws IOException{
        // A second call is a no-op that returns the port already bound.
        if(running)return server.getLocalPort();
        // Port 0 lets the system pick a free port. running is set before the thread starts so its
        // loop runs at least once.
        server=new ServerSocket(0,64,InetAddress.getByName("127.0.0.1"));running=true;
        // After close, accept throws while running is false, so the loop ends without logging. A
        // rejected task removes and closes its socket at once.
        listener=new Thread(()->{while(running){try{Socket s=server.accept();if(!s.getInetAddress().isLoopbackAddress()){s.close();continue;}clients.add(s);try{pool.execute(new ClientTask(this,s,1));}catch(RejectedExecutionException ignored){clients.remove(s);s.close();}}catch(IOException e){if(running)Log.w("CalraVioFirewall","SOCKS accept unavailable");}}},"calravio-fw-socks-listener");
        listener.setDaemon(true);listener.start();return server.getLocalPort();
    }
    /**
     * running is cleared first so the listener treats the accept failure as shutdown. Closing
     * every client unblocks handler reads, and shutdownNow interrupts pool threads.
     */
    @Override public synchronized void close(){running=false;try{if(server!=null)server.close();}catch(IOException ignored){}for(Socket s:clients){try{s.close();}catch(IOException ignored){}}clients.clear();pool.shutdownNow();}
    /**
     * Reports true only while the flag, server socket, listener thread and pool are all still
     * live.
     */
    public boolean isRunning(){return running&&server!=null&&!server.isClosed()&&listener!=null&&listener.isAlive()&&!pool.isShutdown();}

    // SOCKS5 greeting, username/password check, then CONNECT (1) or UDP ASSOCIATE (3).
    void handle(Socket client){try(Socket ignored=client){client.setSoTimeout(READ_TIMEOUT);InputStream in=client.getInputStream();OutputStream out=client.getOutputStream();DataInputStream data=new DataInputStream(in);if(data.readUnsignedByte()!=5)return;int methods=data.readUnsignedByte();if(methods<1||methods>16)return;boolean auth=false;for(int i=0;i<methods;i++)if(data.readUnsignedByte()==2)auth=true;byte selected=(byte)(auth?2:0xff);out.write(new byte[]{5,selected});out.flush();if(!auth||data.readUnsignedByte()!=1)return;int ul=data.readUnsignedByte();byte[] u=new byte[ul];data.readFully(u);int pl=data.readUnsignedByte();byte[] p=new byte[pl];data.readFully(p);boolean ok=MessageDigest.isEqual(u,usernameBytes)&&MessageDigest.isEqual(p,passwordBytes);out.write(new byte[]{1,(byte)(ok?0:1)});out.flush();if(!ok||data.readUnsignedByte()!=5)return;int cmd=data.readUnsignedByte();data.readUnsignedByte();InetAddress dst=readAddress(data,data.readUnsignedByte());if(dst==null){reply(out,8,0);return;}int port=data.readUnsignedShort();if(cmd==1)connectTcp(client,dst,port,in,out);else if(cmd==3)associateUdp(client,out,in);else reply(out,7,0);}catch(Exception ignored){}finally{clients.remove(client);}}

    /**
     * Replies follow SOCKS5 status codes: 1 if protect fails, 5 if the connect fails, 0 on
     * success. Upstream copying runs on the calling thread and downstream copying on the pool.
     */
    private void connectTcp(Socket client,InetAddress host,int port,InputStream fromClient,OutputStream toClient)throws IOException{
        // Both read timeouts are cleared so idle but open streams are not cut after 15 seconds.
        // When the client reaches EOF, shutdownOutput half-closes the remote side, and the method
        // then waits up to 45 seconds for the downstream copy before cancelling it. If the pool
        // rejects that copy, the remote socket is closed by try-with-resources and a warning is
        // logged.
        try(Socket remote=new Socket()){if(!vpn.protect(remote)){reply(toClient,1,0);return;}try{remote.connect(new InetSocketAddress(host,port),CONNECT_TIMEOUT);}catch(IOException e){reply(toClient,5,0);return;}remote.setTcpNoDelay(true);client.setSoTimeout(0);remote.setSoTimeout(0);reply(toClient,0,remote.getLocalPort());Future<?> down=pool.submit(()->copyInbound(remote,toClient,client));try{transfer(fromClient,remote.getOutputStream());}catch(IOException ignored){}finally{try{remote.shutdownOutput();}catch(IOException ignored){}}try{down.get(IDLE_TIMEOUT,TimeUnit.MILLISECONDS);}catch(Exception ignored){down.cancel(true);}
        }catch(RejectedExecutionException ignored){Log.w("CalraVioFirewall","SOCKS TCP capacity reached");}
    }

    // The relay lives as long as the TCP control connection stays open.
    private void associateUdp(Socket tcp,OutputStream out,InputStream control)throws IOException{
        // The one-element client array is a shared holder that both relay tasks lock before
        // reading or setting the app's address. If the second submit is rejected, the first relay
        // is stopped and status 1 is sent. The control loop discards bytes until EOF, an error, or
        // shutdown. Its finally block closes both datagram sockets, which makes blocked receives
        // throw and ends the relays.
        try(DatagramSocket appSide=new DatagramSocket(new InetSocketAddress(InetAddress.getByName("127.0.0.1"),0));DatagramSocket internet=new DatagramSocket()){if(!vpn.protect(internet)){reply(out,1,0);return;}appSide.setSoTimeout(UDP_TIMEOUT);internet.setSoTimeout(UDP_TIMEOUT);AtomicBoolean active=new AtomicBoolean(true);InetSocketAddress[] client=new InetSocketAddress[1];Future<?> inFuture,outFuture;try{inFuture=pool.submit(()->relayInbound(active,internet,client,appSide));}catch(RejectedExecutionException ignored){reply(out,1,0);return;}try{outFuture=pool.submit(()->relayOutbound(active,appSide,client,internet));}catch(RejectedExecutionException ignored){active.set(false);inFuture.cancel(true);reply(out,1,0);return;}reply(out,0,appSide.getLocalPort());tcp.setSoTimeout(0);try{while(control.read()!=-1&&running){}}catch(Exception ignored){}finally{active.set(false);appSide.close();internet.close();inFuture.cancel(true);outFuture.cancel(true);}
        }
    }

    /**
     * Only loopback senders are relayed, and of those only the first one, which is also the
     * destination for replies. A timeout just loops again, while any other error, such as the
     * socket being closed, ends the relay.
     */
    private void relayOutbound(AtomicBoolean active,DatagramSocket appSide,InetSocketAddress[] client,DatagramSocket internet){byte[] buffer=new byte[UDP_BUFFER];while(running&&active.get()){try{DatagramPacket received=new DatagramPacket(buffer,buffer.length);appSide.receive(received);if(!received.getAddress().isLoopbackAddress())continue;InetSocketAddress sender=new InetSocketAddress(received.getAddress(),received.getPort());synchronized(client){if(client[0]==null)client[0]=sender;else if(!client[0].equals(sender))continue;}UdpRequest request=parseUdp(received);if(request==null)continue;internet.send(new DatagramPacket(request.data,request.data.length,request.address,request.port));}catch(SocketTimeoutException ignored){}catch(Exception ignored){break;}}}
    /**
     * Replies from the internet are dropped until relayOutbound has recorded the app's address.
     * Each reply goes back with a SOCKS5 UDP header naming the real sender.
     */
    private void relayInbound(AtomicBoolean active,DatagramSocket internet,InetSocketAddress[] client,DatagramSocket appSide){byte[] buffer=new byte[UDP_BUFFER];while(running&&active.get()){try{DatagramPacket remote=new DatagramPacket(buffer,buffer.length);internet.receive(remote);InetSocketAddress destination;synchronized(client){destination=client[0];}if(destination==null)continue;byte[] response=wrapUdp(remote);appSide.send(new DatagramPacket(response,response.length,destination.getAddress(),destination.getPort()));}catch(SocketTimeoutException ignored){}catch(Exception ignored){break;}}}

    /**
     * Holds one parsed outbound datagram: target address, target port and payload only.
     */
    public static final class UdpRequest{InetAddress address;int port;byte[] data;}
    // Parses a SOCKS5 UDP request header: RSV(2), FRAG(1), ATYP, address, port, payload.
    private static UdpRequest parseUdp(DatagramPacket p){byte[] b=p.getData();int n=p.getLength(),o=p.getOffset();if(n<10||b[o]!=0||b[o+1]!=0||b[o+2]!=0)return null;int atyp=b[o+3]&0xff,pos=o+4,end;InetAddress addr;try{if(atyp==1||atyp==4){end=pos+(atyp==1?4:16);if(o+n<end+2)return null;addr=InetAddress.getByAddress(Arrays.copyOfRange(b,pos,end));}else if(atyp==3){int l=b[pos++]&0xff;if(l<=0||l>253)return null;end=pos+l;if(o+n<end+2)return null;addr=InetAddress.getByName(new String(b,pos,l,StandardCharsets.US_ASCII));}else return null;UdpRequest r=new UdpRequest();r.address=addr;r.port=((b[end]&0xff)<<8)|(b[end+1]&0xff);if(r.port==0)return null;r.data=Arrays.copyOfRange(b,end+2,o+n);return r;}catch(Exception ignored){return null;}}
    /**
     * The first three bytes stay zero as the RSV and FRAG fields. ATYP is 1 for a 4-byte address
     * and 4 otherwise. For example, a 100-byte reply from an IPv4 host on port 53 gives
     * 6+4+100=110 bytes, with out[8]=0 and out[9]=53 holding the port.
     */
    private static byte[] wrapUdp(DatagramPacket p){byte[] source=p.getAddress().getAddress(),data=p.getData();int n=p.getLength();byte[] out=new byte[6+source.length+n];out[3]=(byte)(source.length==4?1:4);System.arraycopy(source,0,out,4,source.length);int port=p.getPort();out[4+source.length]=(byte)(port>>>8);out[5+source.length]=(byte)port;System.arraycopy(data,p.getOffset(),out,6+source.length,n);return out;}

    /**
     * Type 1 reads 4 bytes, type 4 reads 16 bytes, and type 3 reads a length byte and then a host
     * name, which is resolved. An empty or over-253 name, or any other type, returns null, and
     * handle then replies with status 8.
     */
    private static InetAddress readAddress(DataInputStream in,int type)throws IOException{if(type==1){byte[]b=new byte[4];in.readFully(b);return InetAddress.getByAddress(b);}if(type==4){byte[]b=new byte[16];in.readFully(b);return InetAddress.getByAddress(b);}if(type==3){int len=in.readUnsignedByte();if(len<=0||len>253)return null;byte[]b=new byte[len];in.readFully(b);return InetAddress.getByName(new String(b,StandardCharsets.US_ASCII));}return null;}
    private static void reply(OutputStream out,int status,int port)throws IOException{out.write(new byte[]{5,(byte)status,0,1,127,0,0,1,(byte)(port>>>8&255),(byte)(port&255)});out.flush();}
    /**
     * Each byte becomes two hex digits, and the & 255 avoids sign extension for negative bytes.
     */
    private static String token(SecureRandom random){byte[]b=new byte[16];random.nextBytes(b);StringBuilder s=new StringBuilder(32);for(byte value:b)s.append(String.format(Locale.US,"%02x",value&255));return s.toString();}
    /**
     * Copies in 16 KB chunks until EOF and flushes once at the end. An IOException on either side
     * propagates to the caller.
     */
    private static void transfer(InputStream in,OutputStream out)throws IOException{byte[]buffer=new byte[16384];int n;while((n=in.read(buffer))!=-1)out.write(buffer,0,n);out.flush();}
    /**
     * When the remote side ends, the client's output is half-closed so the app sees EOF while the
     * upstream direction may still be open.
     */
    private static void copyInbound(Socket remote,OutputStream out,Socket client){try{transfer(remote.getInputStream(),out);}catch(IOException ignored){}finally{try{client.shutdownOutput();}catch(IOException ignored){}}}
}
