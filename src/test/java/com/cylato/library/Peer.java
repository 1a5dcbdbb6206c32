package com.cylato.library;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;

/* The far end of one of the library's links: lines of text each way. */
public final class Peer {

    private final BufferedReader mIn;
    private final Writer mOut;

    public Peer(InputStream in, OutputStream out) {
        mIn = new BufferedReader(new InputStreamReader(in));
        mOut = new OutputStreamWriter(out);
    }

    public void send(String line) throws IOException {
        mOut.write(line + "\r\n");
        mOut.flush();
    }

    /* the next line, waited for up to five seconds; only what has arrived is read, since a piped
     * stream fails a read that waits after the thread that wrote to it has ended */
    public String read() throws IOException, InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        while (!mIn.ready()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("no line");
            Thread.sleep(5);
        }
        return mIn.readLine();
    }

    public void close() throws IOException {
        mOut.close();
        mIn.close();
    }
}
