// The phone's download manager, as the host gives it under Robolectric: it keeps the enqueued
// downloads and answers queries with a real cursor, counting those left open; complete() fetches
// them as the phone would.
package com.zendeto.landadex;

import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Shadows DownloadManager with static state shared by every instance, which clear() empties.
 */
@Implements(DownloadManager.class)
public class HostDownloadManager {

    private static final Map<Long, Object[]> downloads = new LinkedHashMap<>();
    private static final List<Cursor> cursors = new ArrayList<>();
    private static long nextId = 1;
    private static final String[] COLUMNS = {DownloadManager.COLUMN_ID, DownloadManager.COLUMN_URI,
            DownloadManager.COLUMN_LOCAL_URI, DownloadManager.COLUMN_STATUS,
            DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR, DownloadManager.COLUMN_TOTAL_SIZE_BYTES};

    @Implementation
    protected long enqueue(DownloadManager.Request request) {
        synchronized (downloads) {
            long id = nextId++;
            // Rows stay pending until complete(), unlike the platform, which downloads in the
            // background.
            downloads.put(id, new Object[]{id, shadowOf(request).getUri().toString(),
                    shadowOf(request).getDestination().toString(), DownloadManager.STATUS_PENDING, 0L, -1L});
            return id;
        }
    }

    @Implementation
    protected Cursor query(DownloadManager.Query query) {
        // Only these six columns exist, unlike on the platform.
        MatrixCursor cursor = new MatrixCursor(COLUMNS);
        synchronized (downloads) {
            cursors.add(cursor);
            // Rows are picked by id only; a status filter is ignored, unlike on the platform.
            for (long id : shadowOf(query).getIds()) {
                if (downloads.containsKey(id)) cursor.addRow(downloads.get(id));
            }
        }
        return cursor;
    }

    @Implementation
    protected int remove(long... ids) {
        int removed = 0;
        synchronized (downloads) {
            for (long id : ids) {
                Object[] row = downloads.remove(id);
                if (row != null) {
                    new File(Uri.parse((String) row[2]).getPath()).delete();
                    removed++;
                }
            }
        }
        return removed;
    }

    /** Fetches every pending download into its destination, as the phone's download manager does. */
    public static void complete() throws Exception {
        synchronized (downloads) {
            for (Object[] row : downloads.values()) {
                if ((int) row[3] != DownloadManager.STATUS_PENDING) continue;
                File file = new File(Uri.parse((String) row[2]).getPath());
                file.getParentFile().mkdirs();
                try (InputStream in = new URL((String) row[1]).openStream()) {
                    Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
                    row[3] = DownloadManager.STATUS_SUCCESSFUL;
                    row[4] = row[5] = file.length();
                } catch (Exception e) {
                    row[3] = DownloadManager.STATUS_FAILED;
                }
            }
        }
    }

    /** The query cursors that the app has not closed. */
    public static long openCursors() {
        synchronized (downloads) {
            return cursors.stream().filter(c -> !c.isClosed()).count();
        }
    }

    static void clear() {
        synchronized (downloads) {
            downloads.clear();
            cursors.clear();
        }
    }
}
