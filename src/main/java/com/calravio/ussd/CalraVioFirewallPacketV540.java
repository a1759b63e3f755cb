/*
 * Decodes a raw IPv4 or IPv6 packet held in a byte buffer into addresses, protocol, fragment
 * state, ports and payload offset. From the payload it can then pull a destination name on demand.
 * parse fills the fields step by step and sets valid only after every bounds check passes. On a
 * failed check it returns the half-filled object. The name helpers read data starting at
 * payloadOffset, which parse sets. flowId and reverseId give keys that match the two directions of
 * a flow. tlsSni skips 43 bytes from the payload start to reach the ClientHello session ID: a
 * 5-byte record header, a 4-byte handshake header, 2 version bytes and 32 random bytes. It then
 * skips the cipher suites and compression methods and scans the extensions for server_name type 0
 * with a host_name entry.
 */
package com.calravio.ussd;

import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Locale;

/**
 * The buffer is stored by reference, not copied, so it must not be reused while the helpers still
 * read it.
 */
final class CalraVioFirewallPacketV540 {
    /**
     * firstFragment starts true, so unfragmented packets get their ports parsed. fragmentId holds
     * 16 bits for IPv4 and 32 bits for IPv6.
     */
    final byte[] data; final int length; int ipVersion,ipProtocol,headerOffset,payloadOffset,fragmentOffset,fragmentId,sourcePort,destinationPort; boolean fragmented,firstFragment=true,valid; String source,destination,protocol;
    private CalraVioFirewallPacketV540(byte[] data,int length){this.data=data;this.length=length;}
    /**
     * The version is the high nibble of the first byte, so 0x45 gives 4 and 0x60 gives 6.
     */
    public static CalraVioFirewallPacketV540 parse(byte[] input,int length){ CalraVioFirewallPacketV540 p=new CalraVioFirewallPacketV540(input,length); if(input==null||length<20||length>input.length)return p; int version=(input[0]&0xF0)>>>4; p.ipVersion=version;
        // The header length is the low nibble times 4, so 0x45 gives 20 bytes. In the flags word,
        // 0x2000 is more-fragments and the low 13 bits are the offset. Either one marks the packet
        // as fragmented, and only offset 0 counts as the first fragment.
        try{ if(version==4){ int ihl=(input[0]&0x0F)*4; if(ihl<20||length<ihl)return p; int total=((input[2]&0xFF)<<8)|(input[3]&0xFF); if(length<total)return p; p.ipProtocol=input[9]&0xFF; p.fragmentId=((input[4]&0xFF)<<8)|(input[5]&0xFF); int frag=((input[6]&0xFF)<<8)|(input[7]&0xFF); p.fragmented=(frag&0x2000)!=0||(frag&0x1FFF)!=0; p.fragmentOffset=frag&0x1FFF; p.firstFragment=p.fragmentOffset==0; p.source=InetAddress.getByAddress(Arrays.copyOfRange(input,12,16)).getHostAddress(); p.destination=InetAddress.getByAddress(Arrays.copyOfRange(input,16,20)).getHostAddress(); p.headerOffset=ihl; }
            // IPv6: walk up to 8 extension headers (hop-by-hop, routing, destination options, fragment, AH).
            else if(version==6){ if(length<40)return p; int next=input[6]&0xFF; int offset=40; p.source=InetAddress.getByAddress(Arrays.copyOfRange(input,8,24)).getHostAddress(); p.destination=InetAddress.getByAddress(Arrays.copyOfRange(input,24,40)).getHostAddress(); for(int i=0;i<8;i++){ if(next==0||next==43||next==60){ if(length<offset+2)return p; int end=offset+((input[offset+1]&0xFF)+1)*8; if(end>length)return p; next=input[offset]&0xFF; offset=end; } else if(next==44){ if(length<offset+8)return p; int frag=((input[offset+2]&0xFF)<<8)|(input[offset+3]&0xFF); p.fragmented=true; p.firstFragment=(frag&0xFFF8)==0; p.fragmentId=((input[offset+4]&0xFF)<<24)|((input[offset+5]&0xFF)<<16)|((input[offset+6]&0xFF)<<8)|(input[offset+7]&0xFF); next=input[offset]&0xFF; offset+=8; } else if(next==51){ if(length<offset+2)return p; int end=offset+(((input[offset+1]&0xFF)+2)*4); if(end>length)return p; next=input[offset]&0xFF; offset=end; } else break; }
                // The loop above sizes routing-style headers as (length byte + 1) × 8, so 0 gives
                // 8, and AH as (length byte + 2) × 4, so 4 gives 24. After the loop, next is the
                // upper-layer protocol and offset is where it starts.
                p.ipProtocol=next; p.headerOffset=offset; }
            else return p;
            // Values 1 and 58 are ICMP for IPv4 and IPv6; any other value becomes, for example,
            // "IP 47". payloadOffset stays at the header end unless TCP or UDP parsing moves it.
            p.protocol=p.ipProtocol==6?"TCP":p.ipProtocol==17?"UDP":p.ipProtocol==1||p.ipProtocol==58?"ICMP":"IP "+p.ipProtocol; p.payloadOffset=p.headerOffset;
            // Later fragments carry no transport header, so their ports stay 0. The TCP data
            // offset is the high nibble of byte 12 times 4, so 0x50 gives 20 and 0x80 gives 32.
            if(p.firstFragment&&(p.ipProtocol==6||p.ipProtocol==17)){ if(length<p.headerOffset+4)return p; p.sourcePort=((input[p.headerOffset]&0xFF)<<8)|(input[p.headerOffset+1]&0xFF); p.destinationPort=((input[p.headerOffset+2]&0xFF)<<8)|(input[p.headerOffset+3]&0xFF); if(p.ipProtocol==17){ if(length<p.headerOffset+8)return p; p.payloadOffset=p.headerOffset+8; } else { if(length<p.headerOffset+20)return p; int tcp=((input[p.headerOffset+12]&0xF0)>>>4)*4; if(tcp<20||length<p.headerOffset+tcp)return p; p.payloadOffset=p.headerOffset+tcp; } }
            // Any exception, such as one from address decoding, leaves valid false.
            p.valid=true; }catch(Exception ignored){}
        return p; }
    public String flowId(){ return ipProtocol+"|"+source+":"+sourcePort+"|"+destination+":"+destinationPort; }
    /**
     * The endpoints are swapped, so a reply's reverseId equals the request's flowId.
     */
    public String reverseId(){ return ipProtocol+"|"+destination+":"+destinationPort+"|"+source+":"+sourcePort; }
    /**
     * At most 2048 payload bytes are read, and at least 12 are needed. Only the first Host header
     * counts, and it is lowercased. A port is cut off only when there is exactly one colon, so
     * "example.com:8080" becomes "example.com" while multi-colon IPv6 literals stay whole. Names
     * longer than 253 characters give null.
     */
    public String httpHost(){ if(ipProtocol!=6||payloadOffset>=length)return null; int available=Math.min(length-payloadOffset,2048); if(available<12)return null; String text=new String(data,payloadOffset,available,StandardCharsets.US_ASCII); if(!(text.startsWith("GET ")||text.startsWith("HEAD ")||text.startsWith("POST ")||text.startsWith("PUT ")||text.startsWith("CONNECT ")))return null; for(String line:text.split("\\r?\\n")) if(line.toLowerCase(Locale.ROOT).startsWith("host:")){ String host=line.substring(5).trim().toLowerCase(Locale.ROOT); int colon=host.lastIndexOf(':'); if(colon>0&&host.indexOf(':')==colon) host=host.substring(0,colon); return host.length()<=253?host:null; } return null; }
    /**
     * The question name starts right after the 12-byte DNS header. The +13 check makes sure at
     * least one name byte exists.
     */
    public String dnsQuestion(){ if(ipProtocol!=17||destinationPort!=53||payloadOffset+13>length)return null; return parseDnsName(data,payloadOffset+12,length);} 
    /**
     * Replies from port 53 echo the question, so the same offset works for them.
     */
    public String dnsAnswerQuestion(){ if(ipProtocol!=17||sourcePort!=53||payloadOffset+13>length)return null; return parseDnsName(data,payloadOffset+12,length);} 
    // Reads an uncompressed DNS name of at most 32 printable labels.
    private static String parseDnsName(byte[] input, int start, int packetLength){ try { StringBuilder name=new StringBuilder(); int pos=start; for(int labels=0;labels<32;labels++){ if(pos>=packetLength)return null; int length=input[pos++]&0xFF; if(length==0) return name.length()!=0?name.toString().toLowerCase(Locale.ROOT):null; if((length&0xC0)!=0||length>63||pos+length>packetLength)return null; if(name.length()>0)name.append('.'); for(int i=0;i<length;i++){ int c=input[pos+i]&0xFF; if(c<33||c>126)return null; name.append((char)c); } pos+=length; }
        // Reaching 32 labels without a terminating zero byte gives null, as does any exception.
        return null; }catch(Exception ignored){return null;} }
    // Extracts the server_name extension from a TLS ClientHello.
    public String tlsSni(){ if(ipProtocol!=6||payloadOffset+9>length)return null; int p=payloadOffset; if((data[p]&0xFF)!=0x16||(data[p+1]&0xFF)!=0x03) return null; int recordEnd=Math.min(length,p+5+(((data[p+3]&0xFF)<<8)|(data[p+4]&0xFF))); if(p+9>recordEnd||(data[p+5]&0xFF)!=1)return null; p+=43; if(p+1>recordEnd)return null; int session=data[p++]&0xFF; p+=session; if(p+2>recordEnd)return null; int ciphers=((data[p]&0xFF)<<8)|(data[p+1]&0xFF); p+=ciphers+2; if(p+1>recordEnd)return null; int compression=data[p++]&0xFF; p+=compression; if(p+2>recordEnd)return null; int extensionsEnd=Math.min(recordEnd,p+2+(((data[p]&0xFF)<<8)|(data[p+1]&0xFF))); p+=2; while(p+4<=extensionsEnd){ int type=((data[p]&0xFF)<<8)|(data[p+1]&0xFF); int len=((data[p+2]&0xFF)<<8)|(data[p+3]&0xFF); p+=4; if(p+len>extensionsEnd)return null; if(type==0&&len>=5){ if((((data[p]&0xFF)<<8)|(data[p+1]&0xFF))+2>len)return null; int q=p+2,end=p+len; while(q+3<=end){ int name=data[q++]&0xFF; int nameLen=((data[q]&0xFF)<<8)|(data[q+1]&0xFF); q+=2; if(q+nameLen>end)return null; if(name==0&&nameLen>0&&nameLen<=253) return new String(data,q,nameLen,StandardCharsets.US_ASCII).toLowerCase(Locale.ROOT); q+=nameLen; } } p+=len; } return null; }
}
