/*
 * Holds one logged event (its name, parameter map, start time and timed flag) and turns it into a
 * byte record. A timed event is found by name through a(String) while it is still open. It is
 * closed by a(), which stores the time elapsed since its start, and is then written out by b().
 * b() keeps its first result, so a() has to run before the first b() call for the duration to be
 * part of the bytes.
 */
package com.flurry.android;

import android.os.SystemClock;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.Map;

final class m_2
{
    private String a;

    private Map b;

    private long c;

    private long e;

    private boolean d;

    private byte[] f;

    public m_2(String eventName, Map parameters, long startTime, boolean timed)
    {
        a = eventName;
        b = parameters;
        c = startTime;
        d = timed;
    }

    public final boolean a(String s)
    {
        // An event counts as open while its duration is 0, so a close in the same millisecond as
        // the start leaves it still matchable.
        return d && e == 0L && a.equals(s);
    }

    public final void a()
    {
        long now = SystemClock.elapsedRealtime();
        // c must come from the same elapsedRealtime clock; a start of 1000 and a close at 3500
        // give a duration of 2500.
        e = now - c;
    }

    // Serializes the record once and caches it; an I/O failure caches an empty array.
    public final byte[] b()
    {
        if (f != null) return f;
        DataOutputStream dataoutputstream;
        dataoutputstream = null;
        try
        {
            ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
            dataoutputstream = new DataOutputStream(bytearrayoutputstream);
            dataoutputstream.writeUTF(a);
            if (b == null)
            {
                dataoutputstream.writeShort(0);
            } else
            {
                dataoutputstream.writeShort(b.size());
                String s;
                String s1;
                for (Iterator iterator = b.entrySet().iterator(); iterator.hasNext(); dataoutputstream.writeUTF(h.a(s1)))
                {
                    java.util.Map.Entry entry = (java.util.Map.Entry)iterator.next();
                    s = h.a((String)entry.getKey());
                    dataoutputstream.writeUTF(s);
                    s1 = h.a((String)entry.getValue());
                }

            }
            dataoutputstream.writeLong(c);
            dataoutputstream.writeLong(e);
            dataoutputstream.flush();
            f = bytearrayoutputstream.toByteArray();
        } catch (IOException ioexception)
        {
            f = new byte[0];
        } finally
        {
            h.a(dataoutputstream);
        }
        return f;
    }
}
