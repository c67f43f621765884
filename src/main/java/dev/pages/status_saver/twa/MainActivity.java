/*
 * Runs the app's single screen. It remembers a document-tree folder chosen through the system
 * picker, lists the image and video files directly inside that folder, and lets the user preview
 * each one, copy it into the shared media store, or send it to another app. onCreate restores the
 * saved tree uri and builds a fixed frame once, then either shows the intro or starts loadItems;
 * onActivityResult feeds a newly picked tree into the same load. listBox and detailBox share one
 * scrolling body, and renderList and renderDetail keep only one of them visible. Listing, image
 * decoding and copying run on plain background threads and post their results back with
 * runOnUiThread.
 */
package dev.pages.status_saver.twa;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

/*
 * Status Saver main screen.
 *
 * The owner picks the WhatsApp statuses folder once through the system folder
 * picker; the grant is persisted. The app then lists the photos and videos in
 * that folder, previews any of them, saves one (or all, after a short rewarded
 * advert) into the gallery, or hands a status to WhatsApp to repost it.
 */
public class MainActivity extends Activity {

    /**
     * Packed ARGB colour ints with full alpha, shared by the header, the buttons, the background
     * and the body text.
     */
    private static final int NAVY = 0xFF12204A, GOLD = 0xFFC9A227, CREAM = 0xFFFFF8EC, INK = 0xFF1A1A2E;
    /**
     * Request code passed to startActivityForResult for the folder picker, and checked again in
     * onActivityResult.
     */
    private static final int REQ_TREE = 9;

    /* One saved status found in the folder the owner picked. */
    private static class Item {
        String name;        // e.g. 1712100512345-IMG.jpg
        String mime;        // image/jpeg, video/mp4 ...
        /**
         * Last-modified time in milliseconds since the epoch, as the provider reports it; it
         * drives the newest-first sort and the time in the list label.
         */
        long modified;
        Uri uri;            // content uri inside the picked folder
        /**
         * The provider's id for this child; uri is built from it together with the tree uri.
         */
        String docId;
        /**
         * A null mime returns false here, but loadItems already drops rows without a mime type, so
         * each listed item is an image or a video.
         */
        boolean video() { return mime != null && mime.startsWith("video"); }
    }

    /**
     * treeUri stays null until a folder is restored from prefs or returned by the picker, and
     * loadItems is only reached once it is set.
     */
    private SharedPreferences prefs;
    private Uri treeUri;
    // Copy-on-write, so the Save all worker walks a snapshot while a Refresh replaces the list.
    private final List<Item> items = new CopyOnWriteArrayList<>();
    /**
     * Both columns sit inside the single scrolling body made by buildUi; the render methods empty
     * and refill them instead of creating new screens.
     */
    private LinearLayout listBox, detailBox;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        // Private preferences file whose key tree holds the picked folder uri as a string, written
        // in onActivityResult.
        prefs = getSharedPreferences("statussaver", MODE_PRIVATE);
        // Ads are initialised before buildUi, which adds the banner to the footer.
        Ads.init(this);

        /* returning users skip the picker and go straight to their saved folder */
        String saved = prefs.getString("tree", "");
        // The default returned for a missing key means no folder has been chosen yet.
        if (!saved.isEmpty()) {
            treeUri = Uri.parse(saved);
        }
        // buildUi has to run first, because loadItems (through renderList) and renderIntro both
        // write into listBox, which it creates.
        buildUi();
        if (treeUri != null) {
            loadItems();
        } else {
            renderIntro();
        }
    }

    /* ------------------------------------------------------------------ UI */

    private void buildUi() {
        LinearLayout root = Ui.column(this); root.setBackgroundColor(CREAM);

        LinearLayout head = Ui.column(this); head.setBackgroundColor(NAVY);
        head.setPadding((int) Ui.dp(this, 16), (int) Ui.dp(this, 14), (int) Ui.dp(this, 16), (int) Ui.dp(this, 10));
        TextView h1 = Ui.tv(this, "Status Saver", 21, Color.WHITE, true);
        TextView h2 = Ui.tv(this, "Keep the statuses you love before the 24 hours run out.", 13, GOLD, false);
        head.addView(h1); head.addView(h2);
        root.addView(head);

        ScrollView sc = new ScrollView(this);
        LinearLayout body = Ui.column(this);
        body.setPadding((int) Ui.dp(this, 14), (int) Ui.dp(this, 12), (int) Ui.dp(this, 14), (int) Ui.dp(this, 12));
        sc.addView(body);
        // Height 0 with weight 1 gives the scroll area whatever height the header and footer
        // leave, which keeps the banner footer at the bottom.
        root.addView(sc, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));

        listBox = Ui.column(this);
        body.addView(listBox);
        detailBox = Ui.column(this);
        // Starts hidden; renderDetail shows it and hides listBox, and renderList does the reverse.
        detailBox.setVisibility(View.GONE);
        body.addView(detailBox);

        LinearLayout foot = Ui.column(this);
        root.addView(foot);
        // The banner goes into the footer, outside the ScrollView, so it stays on screen while the
        // list scrolls.
        Ads.banner(this, foot);

        setContentView(root);
    }

    /** First screen: explain it plainly, then get the owner's folder. */
    private void renderIntro() {
        // Clearing first lets Change folder, which calls this from renderList, replace the list
        // with the intro.
        listBox.removeAllViews();
        TextView t = Ui.tv(this, "One small step, once", 17, NAVY, true);
        TextView p = Ui.tv(this,
            "WhatsApp keeps statuses in a hidden folder on your phone, and Android "
          + "asks you, the owner, to point Status Saver to it. Tap the button, open "
          + "the folder named .Statuses inside WhatsApp, then Media, then "
          + "WhatsApp Images and Videos live near it. If you see the .Statuses "
          + "folder, choose it and tap Use this folder.", 14, INK, false);
        listBox.addView(t, Ui.wrapM(this, 4));
        listBox.addView(p, Ui.wrapM(this, 4));
        Button go = Ui.btn(this, "Choose the statuses folder", GOLD, NAVY);
        go.setOnClickListener(v -> {
            Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
            // The persistable flag is what lets onActivityResult keep the read grant after the app
            // restarts.
            i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                     | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
            startActivityForResult(i, REQ_TREE);
        });
        listBox.addView(go, Ui.wrapM(this, 6));
    }

    @Override protected void onActivityResult(int req, int res, Intent data) {
        super.onActivityResult(req, res, data);
        // A cancelled picker gives a result other than RESULT_OK, which leaves the previous folder
        // and screen as they were.
        if (req == REQ_TREE && res == RESULT_OK && data != null && data.getData() != null) {
            treeUri = data.getData();
            try {
                // If keeping the grant throws, the exception is swallowed and the uri is still
                // saved and loaded.
                getContentResolver().takePersistableUriPermission(treeUri,
                    Intent.FLAG_GRANT_READ_URI_PERMISSION);
            } catch (Exception e) { }
            prefs.edit().putString("tree", treeUri.toString()).apply();
            loadItems();
        }
    }

    private void loadItems() {
        // Cleared on the calling thread, and refilled there once the background query is done.
        items.clear();
        /* List the picked folder on a background thread (SAF queries are IO). */
        new Thread(() -> {
            List<Item> found = new ArrayList<>();
            try {
                // Only the direct children of the tree's root document are queried; subfolders are
                // not walked.
                String docId = DocumentsContract.getTreeDocumentId(treeUri);
                Uri kids = DocumentsContract.buildChildDocumentsUriUsingTree(treeUri, docId);
                Cursor c = getContentResolver().query(kids,
                    new String[] { DocumentsContract.Document.COLUMN_DOCUMENT_ID,
                                   DocumentsContract.Document.COLUMN_DISPLAY_NAME,
                                   DocumentsContract.Document.COLUMN_MIME_TYPE,
                                   DocumentsContract.Document.COLUMN_LAST_MODIFIED },
                    null, null, null);
                // A null cursor leaves found empty, so the empty-folder message shows.
                if (c != null) try {
                    while (c.moveToNext()) {
                        // Column indices 0 to 3 follow the order of the projection above.
                        String mime = c.getString(2);
                        // Keeps only image and video types, which skips folders and any other
                        // file.
                        if (mime == null || !(mime.startsWith("image") || mime.startsWith("video"))) continue;
                        Item it = new Item();
                        it.docId = c.getString(0);
                        it.name = c.getString(1);
                        it.mime = mime;
                        it.modified = c.getLong(3);
                        // The uri is built from the tree plus the child id, so it falls under the
                        // tree's read grant when it is later opened for preview, copy or share.
                        it.uri = DocumentsContract.buildDocumentUriUsingTree(treeUri, it.docId);
                        found.add(it);
                    }
                } finally { c.close(); }
            } catch (Exception e) { /* show whatever was found */ }
            // Sorting runs even after an exception, so whatever was read before the failure is
            // still listed, newest first. The list is replaced on the UI thread, so quick Refresh
            // taps never list a status twice.
            Collections.sort(found, (a, b) -> Long.compare(b.modified, a.modified));
            runOnUiThread(() -> { items.clear(); items.addAll(found); renderList(); });
        }).start();
    }

    /** The list of saved statuses. */
    private void renderList() {
        detailBox.setVisibility(View.GONE);
        listBox.setVisibility(View.VISIBLE);
        listBox.removeAllViews();

        LinearLayout top = new LinearLayout(this);
        Button re = Ui.btn(this, "Refresh", NAVY, Color.WHITE);
        re.setOnClickListener(v -> loadItems());
        Button saveAll = Ui.btn(this, "Save all (short advert)", GOLD, NAVY);
        // showRewarded calls this action after the reward is earned, or at once when no rewarded
        // ad is loaded; the copying then runs on a new thread because saveOne blocks on IO.
        saveAll.setOnClickListener(v -> Ads.showRewarded(this, () -> new Thread(() -> {
            int saved = 0;
            // Only successes are counted, so with three items and one failure the toast says Saved
            // 2.
            for (Item it : items) {
                if (saveOne(it)) saved++;
            }
            // An effectively final copy, needed so the UI lambda can capture the total.
            int count = saved;
            runOnUiThread(() -> toast("Saved " + count + " statuses to your gallery"));
        }).start()));
        top.addView(re, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        top.addView(saveAll, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        listBox.addView(top, Ui.wrapM(this, 4));

        if (items.isEmpty()) {
            TextView m = Ui.tv(this, "No statuses found in that folder yet. Open WhatsApp, view a few statuses, then tap Refresh.", 14, INK, false);
            listBox.addView(m, Ui.wrapM(this, 4));
            return;
        }

        listBox.addView(Ui.tv(this, items.size() + " statuses, newest first", 15, NAVY, true), Ui.wrapM(this, 4));
        for (Item it : items) {
            // The label is the kind, then the weekday and 12-hour time in the UK locale, then the
            // file name, joined by middle dots.
            String label = (it.video() ? "Video  \u00b7  " : "Photo  \u00b7  ")
                + new SimpleDateFormat("EEE h:mm a", Locale.UK).format(new Date(it.modified))
                + "  \u00b7  " + it.name;
            Button b = Ui.btn(this, label, NAVY, Color.WHITE);
            // Each lambda captures its own loop item, so every button opens the status it was
            // built for.
            b.setOnClickListener(v -> renderDetail(it));
            listBox.addView(b, Ui.wrapM(this, 3));
        }

        Button changeFolder = Ui.btn(this, "Change folder", NAVY, Color.WHITE);
        // Shows the intro again; the stored folder stays in prefs until a new one is picked.
        changeFolder.setOnClickListener(v -> renderIntro());
        listBox.addView(changeFolder, Ui.wrapM(this, 6));
    }

    /** Preview one status, with save and repost buttons. */
    private void renderDetail(Item it) {
        listBox.setVisibility(View.GONE);
        detailBox.setVisibility(View.VISIBLE);
        detailBox.removeAllViews();
        detailBox.addView(Ui.tv(this, it.name, 15, NAVY, true), Ui.wrapM(this, 4));

        if (it.video()) {
            VideoView vv = new VideoView(this);
            vv.setLayoutParams(new LinearLayout.LayoutParams(MATCH_PARENT, (int) Ui.dp(this, 320)));
            vv.setVideoURI(it.uri);
            vv.setMediaController(new MediaController(this));
            // Playback starts at once; the MediaController adds pause and seek controls.
            vv.start();
            detailBox.addView(vv);
        } else {
            ImageView iv = new ImageView(this);
            iv.setLayoutParams(new LinearLayout.LayoutParams(MATCH_PARENT, (int) Ui.dp(this, 320)));
            iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
            // Decoding runs off the UI thread and the bitmap is posted back; on any failure the
            // view simply stays empty.
            new Thread(() -> {
                try {
                    InputStream is = getContentResolver().openInputStream(it.uri);
                    Bitmap bmp = BitmapFactory.decodeStream(is);
                    is.close();
                    runOnUiThread(() -> iv.setImageBitmap(bmp));
                } catch (Exception e) { }
            }).start();
            // The view is added straight away, so its 320 dp slot is already laid out while
            // decoding runs.
            detailBox.addView(iv);
        }

        Button save = Ui.btn(this, "Save to gallery", GOLD, NAVY);
        save.setOnClickListener(v -> {
            // saveOne does blocking IO, so it runs on its own thread and only the toast goes back
            // to the UI thread.
            new Thread(() -> {
                boolean ok = saveOne(it);
                runOnUiThread(() -> toast(ok ? "Saved to your gallery" : "That one could not be saved"));
            }).start();
        });
        detailBox.addView(save, Ui.wrapM(this, 6));

        /* Repost back into WhatsApp: opens WhatsApp's own share sheet with
           the status already attached. */
        Button re = Ui.btn(this, "Repost to my status", NAVY, Color.WHITE);
        re.setOnClickListener(v -> {
            // The tree content uri is sent with a read grant so the receiving app can open the
            // file.
            Intent send = new Intent(Intent.ACTION_SEND);
            send.setType(it.mime);
            send.putExtra(Intent.EXTRA_STREAM, it.uri);
            send.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // Limits the send to the one named package; if no activity matches, startActivity
            // throws and the generic chooser below is used instead.
            send.setPackage("com.whatsapp");
            try {
                startActivity(send);
            } catch (Exception e) {
                /* WhatsApp not installed - fall back to the normal share sheet */
                Intent any = new Intent(Intent.ACTION_SEND);
                any.setType(it.mime);
                any.putExtra(Intent.EXTRA_STREAM, it.uri);
                any.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                startActivity(Intent.createChooser(any, "Share status"));
            }
        });
        detailBox.addView(re, Ui.wrapM(this, 4));

        Button back = Ui.btn(this, "Back to list", NAVY, Color.WHITE);
        // Rebuilds the list from items as already loaded, with no new query.
        back.setOnClickListener(v -> renderList());
        detailBox.addView(back, Ui.wrapM(this, 4));
    }

    /* ------------------------------------------------ saving to the gallery */

    private boolean saveOne(Item it) {
        // Blocking copy, so every caller runs it on a background thread; out is declared outside
        // the try so the catch can delete a row that was already inserted.
        Uri out = null;
        try {
            ContentValues cv = new ContentValues();
            cv.put(MediaStore.MediaColumns.DISPLAY_NAME, it.name);
            cv.put(MediaStore.MediaColumns.MIME_TYPE, it.mime);
            // Images and videos both go under the Pictures/StatusSaver relative path; only the
            // collection chosen below differs.
            cv.put(MediaStore.MediaColumns.RELATIVE_PATH,
                Environment.DIRECTORY_PICTURES + "/StatusSaver");
            out = getContentResolver().insert(
                it.video() ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                           : MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cv);
            // A null insert means no gallery row was made, so there is nothing to delete.
            if (out == null) return false;
            try (InputStream is = getContentResolver().openInputStream(it.uri);
                 OutputStream os = getContentResolver().openOutputStream(out)) {
                // 16 KiB buffer; read returns -1 at the end of the stream, which stops the loop,
                // and try-with-resources closes both streams before true is returned.
                byte[] buf = new byte[16384];
                int n;
                while ((n = is.read(buf)) > 0) os.write(buf, 0, n);
            }
            return true;
        } catch (Exception e) {
            // Any failure removes the half-made gallery entry and reports false; callers count it
            // or show a toast.
            if (out != null) getContentResolver().delete(out, null, null);
            return false;
        }
    }

    /**
     * Must be called on the UI thread; the background workers reach it through runOnUiThread.
     */
    private void toast(String s) { Toast.makeText(this, s, Toast.LENGTH_SHORT).show(); }
}
