/*
 * Stand-in for the request-queue library that app/net drives (not served by any registry here):
 * one request, ordered by sequence in the queue. Subclasses parse the network response and take
 * the delivered result.
 */
package e.a.a;

import android.net.Uri;
import android.util.Log;

import java.util.concurrent.atomic.AtomicInteger;

public abstract class h_2<T> implements Comparable<h_2<T>> {


    private static final AtomicInteger sequencer = new AtomicInteger();

    private final int method;
    private final String url;
    private final int kind;
    private final int sequence = sequencer.incrementAndGet();
    private volatile boolean cancelled;
    private volatile boolean timedOut;
    private volatile boolean delivered;

    /** method is the string resource id of the HTTP method's name. */
    protected h_2(int method, String url, int kind) {
        this.method = method;
        this.url = url;
        this.kind = kind;
    }

    public void cancel() {
        cancelled = true;
    }

    /** Traffic stats tag: the hash of the url's host. */
    public int t() {
        String host = Uri.parse(url).getHost();
        return host == null ? 0 : host.hashCode();
    }

    public boolean x() {
        return cancelled;
    }

    public void b(String tag) {
        Log.d("RequestQueue", tag + " " + url);
    }

    public String u() {
        return url;
    }

    public int i() {
        return method;
    }

    /** The body to send; null for none. */
    public byte[] a() throws o {
        return null;
    }

    public boolean v() {
        return true;
    }

    public String g() {
        return url;
    }

    public int q() {
        return kind;
    }

    public boolean y() {
        return timedOut;
    }

    public void a(boolean timedOut) {
        this.timedOut = timedOut;
    }

    public void z() {
        delivered = true;
    }

    public boolean w() {
        return delivered;
    }

    public abstract j<T> a(f_2 response);

    public o b(o error) {
        return error;
    }

    protected abstract void onResult(T result);

    protected abstract void onError(o error);

    @Override
    public int compareTo(h_2<T> other) {
        return Integer.compare(sequence, other.sequence);
    }
}
