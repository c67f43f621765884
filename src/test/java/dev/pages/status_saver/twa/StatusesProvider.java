package dev.pages.status_saver.twa;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.HashMap;
import java.util.Map;

/*
 * Stands in for the host's external-storage documents provider: serves the files of one temporary
 * folder, each under its own name as document id, with the mime type a test gave it.
 */
public class StatusesProvider extends ContentProvider {

    static final String AUTHORITY = "com.android.externalstorage.documents";
    static File dir;
    static final Map<String, String> mimes = new HashMap<>();

    @Override public boolean onCreate() { return true; }

    /** Answers a children uri: every entry of the folder. */
    @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
        MatrixCursor c = new MatrixCursor(projection);
        for (File f : dir.listFiles()) {
            c.newRow().add(Document.COLUMN_DOCUMENT_ID, f.getName())
                .add(Document.COLUMN_DISPLAY_NAME, f.getName())
                .add(Document.COLUMN_MIME_TYPE, f.isDirectory() ? Document.MIME_TYPE_DIR : mimes.get(f.getName()))
                .add(Document.COLUMN_LAST_MODIFIED, f.lastModified());
        }
        return c;
    }

    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        return ParcelFileDescriptor.open(new File(dir, DocumentsContract.getDocumentId(uri)),
            ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override public String getType(Uri uri) { return null; }

    @Override public Uri insert(Uri uri, ContentValues values) { return null; }

    @Override public int delete(Uri uri, String selection, String[] args) { return 0; }

    @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
}
