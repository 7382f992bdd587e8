/*
 * Takes an exclusive lock on a file in the app's files directory at construction, or throws; close
 * releases it, so it suits try-with-resources.
 */
package com.dortaren.ezypos_prod.request.service_background_process;

import android.content.Context;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;

public final class BackupLock implements Closeable {
    private final FileChannel ch;
    private final FileLock lock;

    BackupLock(Context ctx) throws IOException {
        File lf = new File(ctx.getFilesDir(), "backup.lock");
        ch = new RandomAccessFile(lf, "rw").getChannel();
        // tryLock returns null at once when another process holds the lock; the channel is closed
        // before throwing.
        lock = ch.tryLock();
        if (lock == null) {
            ch.close();
            throw new IOException("Another backup is running");
        }
    }
    @Override public void close() throws IOException {
        try { if (lock != null) lock.release(); } finally { ch.close(); }
    }
}
