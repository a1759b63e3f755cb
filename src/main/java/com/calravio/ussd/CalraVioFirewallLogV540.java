/*
 * Keeps a SQLite log of firewall verdicts. record filters and de-duplicates on the caller's
 * thread, then hands one insert to a single writer thread, which also trims old rows from time to
 * time. recent and observedForPackage read rows back newest first, and clear deletes every row.
 * The seen map is guarded by synchronizing on it, pending counts queued writes across both
 * threads, and lastPrune is touched only inside writer tasks. close queues the database close
 * behind the writes already waiting.
 */
package com.calravio.ussd;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicInteger;

final class CalraVioFirewallLogV540 extends SQLiteOpenHelper {
    /**
     * seen maps a de-duplication key to the time it was last logged. pending counts writes handed
     * to the executor and not yet finished. lastPrune starts at 0, so the first write also prunes.
     */
    private final Context app; private final ExecutorService writer=Executors.newSingleThreadExecutor(); private final AtomicInteger pending=new AtomicInteger(); private final Map<String,Long> seen=new HashMap<>(); private long lastPrune;
    /**
     * The application context is kept because record reads the "log" preference through it on
     * every call.
     */
    public CalraVioFirewallLogV540(Context context){ super(context,"calravio_firewall_540.db",null,1); app=context.getApplicationContext(); }
    /**
     * Write-ahead logging lets recent() and observedForPackage() read while the writer thread
     * inserts.
     */
    @Override public void onConfigure(SQLiteDatabase db){ super.onConfigure(db); db.enableWriteAheadLogging(); }
    /**
     * Inserts never set hits, so each row keeps the default of 1. The time index serves the
     * newest-first reads and the age-based delete.
     */
    @Override public void onCreate(SQLiteDatabase db){ db.execSQL("CREATE TABLE attempts(id INTEGER PRIMARY KEY AUTOINCREMENT,time INTEGER NOT NULL,pkg TEXT NOT NULL,ip TEXT NOT NULL,host TEXT NOT NULL,port INTEGER NOT NULL,protocol TEXT NOT NULL,network TEXT NOT NULL,action TEXT NOT NULL,hits INTEGER NOT NULL DEFAULT 1)"); db.execSQL("CREATE INDEX attempts_time ON attempts(time DESC)"); }
    @Override public void onUpgrade(SQLiteDatabase db,int oldVersion,int newVersion){}
    // Duplicates within 12 s are skipped; writes run on a single background thread with a bounded backlog.
    public void record(CalraVioFirewallPacketV540 packet, CalraVioFirewallDecisionV540.Verdict verdict, boolean wifi){ if(packet==null||verdict==null||!packet.valid) return; if(!app.getSharedPreferences(CalraVioFirewallStoreV540.PREFS,Context.MODE_PRIVATE).getBoolean("log",true)) return; long now=System.currentTimeMillis(); String key=verdict.pkg+"|"+packet.destination+"|"+packet.destinationPort+"|"+packet.protocol+"|"+(wifi?"WiFi":"Mobile")+"|"+verdict.blocked+"|"+(verdict.host==null?"":verdict.host); synchronized(seen){ Long last=seen.get(key); if(last!=null&&now-last<12000) return; if(seen.size()>350) seen.clear(); seen.put(key,now); } if(pending.incrementAndGet()>500){ pending.decrementAndGet(); return; }
        // Before this point, record has already dropped null or invalid input and returns if the
        // "log" preference is off. Once seen holds more than 350 keys it is emptied all at once,
        // so older keys can be logged again before their 12 s are up. A write that would push
        // pending past 500 is undone and dropped. The values are copied into locals so the queued
        // lambda does not depend on the packet or verdict objects later.
        String pkg=verdict.pkg,ip=packet.destination,host=verdict.host,protocol=packet.protocol,network=wifi?"Wi-Fi":"Datos",action=verdict.blocked?"Bloqueado":"Permitido"; int port=packet.destinationPort;
        // pending is released in finally, so a failed insert still frees its backlog slot. At most
        // every 300000 ms (5 min), pruning first deletes rows older than 604800000 ms (7 days) and
        // then keeps only the newest 1500 rows.
        try{ writer.execute(() -> { try{ SQLiteDatabase db=getWritableDatabase(); ContentValues v=new ContentValues(); v.put("time",now); v.put("pkg",pkg); v.put("ip",ip); v.put("host",host==null?"":host); v.put("port",port); v.put("protocol",protocol); v.put("network",network); v.put("action",action); db.insert("attempts",null,v); if(now-lastPrune>300000){ db.execSQL("DELETE FROM attempts WHERE time<?",new Object[]{now-604800000L}); db.execSQL("DELETE FROM attempts WHERE id NOT IN (SELECT id FROM attempts ORDER BY time DESC LIMIT 1500)"); lastPrune=now; } }catch(Exception ignored){} finally{pending.decrementAndGet();} }); }
        catch(RejectedExecutionException ignored){ pending.decrementAndGet(); } }
    /**
     * The row count is clamped to 1..200, so 0 gives 1 and 500 gives 200. On an error, the rows
     * read so far are returned, which may be none.
     */
    public List<Entry> recent(int maximum){ ArrayList<Entry> out=new ArrayList<>(); try(Cursor c=getReadableDatabase().rawQuery("SELECT time,pkg,ip,host,port,protocol,network,action,hits FROM attempts ORDER BY time DESC LIMIT "+Math.min(200,Math.max(1,maximum)),null)){ while(c.moveToNext()){ Entry e=new Entry(); e.time=c.getLong(0); e.pkg=c.getString(1); e.ip=c.getString(2); e.host=c.getString(3); e.port=c.getInt(4); e.protocol=c.getString(5); e.network=c.getString(6); e.action=c.getString(7); e.hits=c.getInt(8); out.add(e);} }catch(Exception ignored){} return out; }

    /**
     * Up to the newest 250 rows for the package are scanned. Only the first, and so newest, row
     * for each host-or-IP, port, protocol and network combination is kept. Scanning stops at
     * min(30, max(1, maximum)) rows, so 100 gives 30. The label "Sin identificar" and blank names
     * return an empty list.
     */
    public List<Entry> observedForPackage(String pkg, int maximum) { ArrayList<Entry> out=new ArrayList<>(); if(pkg==null||pkg.isEmpty()||pkg.equals("Sin identificar")) return out; HashSet<String> shown=new HashSet<>(); try(Cursor c=getReadableDatabase().rawQuery("SELECT time,pkg,ip,host,port,protocol,network,action,hits FROM attempts WHERE pkg=? ORDER BY time DESC LIMIT 250",new String[]{pkg})){ while(c.moveToNext()&&out.size()<Math.min(30,Math.max(1,maximum))){ Entry e=new Entry(); e.time=c.getLong(0); e.pkg=c.getString(1); e.ip=c.getString(2); e.host=c.getString(3); e.port=c.getInt(4); e.protocol=c.getString(5); e.network=c.getString(6); e.action=c.getString(7); e.hits=c.getInt(8); String id=(e.host!=null&&!e.host.isEmpty()?e.host:e.ip)+"|"+e.port+"|"+e.protocol+"|"+e.network; if(shown.add(id)) out.add(e);} }catch(Exception ignored){} return out; }
    /**
     * clear runs on the caller's thread rather than the writer thread, so inserts still queued can
     * add rows after it returns.
     */
    public void clear(){ try{ getWritableDatabase().delete("attempts",null,null); } catch(Exception ignored){} }
    /**
     * After shutdown, new writes are rejected and their pending count is given back. The database
     * closes on the writer thread, after the writes already queued.
     */
    @Override public synchronized void close(){ try{ writer.execute(super::close); }catch(RejectedExecutionException ignored){} writer.shutdown(); }
    /**
     * Plain holder filled column by column by recent and observedForPackage.
     */
    public static final class Entry { long time; String pkg; String ip; String host; int port; String protocol; String network; String action; int hits; }
}
