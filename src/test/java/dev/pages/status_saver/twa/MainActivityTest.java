/*
 * Drives MainActivity under Robolectric the way a user would. Each test starts it from the
 * package's launch intent, taps TextViews found by their visible text, and checks what is shown,
 * which intents start, what lands in MediaStore and which toasts appear. setUp clears the Ads
 * statics and points StatusesProvider at a fresh temporary folder, so files written by put are
 * what the activity lists through the saved tree uri. Worker-thread results are waited for by
 * await, which alternates short sleeps with idling the main looper. Ad load answers are posted to
 * that looper and only run when it idles.
 */
package dev.pages.status_saver.twa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import com.google.android.gms.ads.AdView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

/* Each job of the app, from the launcher's start of MainActivity, used through its buttons. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Fresh for each test, so the folder StatusesProvider serves starts empty; JUnit deletes it
     * afterwards.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The uri the folder picker is answered with and that startInFolder saves. Its authority is
     * the one the provider is registered under in setUp, so queries on it and its children reach
     * the temporary folder.
     */
    private final Uri tree = DocumentsContract.buildTreeDocumentUri(StatusesProvider.AUTHORITY, "primary:statuses");
    /**
     * Bytes of a 4 by 4 PNG. They are the content of every file put creates and are compared byte
     * for byte with what a save writes into the gallery.
     */
    private byte[] png;

    @Before public void setUp() throws Exception {
        // Row labels show weekday and time, so fixing the default zone makes the expected labels
        // in listsPhotosAndVideosNewestFirst hold on any host.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        // Ads keeps its state in statics; a fresh process starts with none.
        for (String name : new String[] {"inited", "interstitial", "rewarded"}) {
            Field f = Ads.class.getDeclaredField(name);
            f.setAccessible(true);
            // inited goes back to false and both full-screen ad slots to null, so an ad loaded in
            // an earlier test cannot be shown in this one.
            f.set(null, name.equals("inited") ? Boolean.FALSE : null);
        }
        // dir and mimes are static and shared by every provider instance. They must be set before
        // the provider is registered and before any put call.
        StatusesProvider.dir = tmp.newFolder("statuses");
        StatusesProvider.mimes.clear();
        // Routes content resolver calls for the external storage documents authority to
        // StatusesProvider, which answers them from dir.
        Robolectric.setupContentProvider(StatusesProvider.class, StatusesProvider.AUTHORITY);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // An all-transparent 4 by 4 bitmap compressed losslessly gives small, valid image bytes
        // that decoding and copying can handle.
        Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        png = out.toByteArray();
    }

    @Test public void startsFromTheLauncherOnTheIntroWithABanner() throws Exception {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage("dev.pages.status_saver.twa");
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        assertEquals(34, app.getApplicationInfo().targetSdkVersion);
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, launch).setup();
        Activity a = c.get();
        assertTrue(texts(a).containsAll(Arrays.asList("Status Saver",
            "Keep the statuses you love before the 24 hours run out.", "One small step, once",
            "Choose the statuses folder")));
        // A positive height shows the intro was actually laid out, not only added to the tree.
        assertTrue(find(a, "One small step, once").getHeight() > 0);
        AdView banner = shown(a, AdView.class).get(0);
        assertEquals(AdsConfig.bannerId(), banner.getAdUnitId());
        // AdView.onMeasure gives the AdSize height times display density, so BANNER's 50 must
        // equal what Ui.dp makes of 50.
        assertEquals((int) Ui.dp(a, 50), banner.getHeight());
        // Both full-screen ads are preloaded; a second start neither loads them again nor loses them.
        network(false);
        // With loads now failing, a true from showInterstitial after recreate can only come from
        // the ad preloaded before it.
        c.recreate();
        idle();
        assertTrue(Ads.showInterstitial(c.get()));
    }

    @Test public void choosingTheFolderKeepsItsGrantAndListsIt() throws Exception {
        put("a.jpg", "image/jpeg", 1000);
        Activity a = start();
        click(a, "Choose the statuses folder");
        IntentForResult pick = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, pick.intent.getAction());
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION,
            pick.intent.getFlags());
        assertEquals(9, pick.requestCode);

        // A cancelled pick with null data must leave the intro up and write no tree preference.
        shadowOf(a).callOnActivityResult(pick.requestCode, Activity.RESULT_CANCELED, null);
        idle();
        assertTrue(texts(a).contains("One small step, once"));
        assertFalse(prefs().contains("tree"));

        // An accepted pick saves the tree and its persisted grant. The listing comes from a worker
        // thread, hence await instead of idle.
        shadowOf(a).callOnActivityResult(pick.requestCode, Activity.RESULT_OK, new Intent().setData(tree));
        await(() -> texts(a).contains("1 statuses, newest first"));
        assertEquals(tree.toString(), prefs().getString("tree", ""));
        assertEquals(tree, app.getContentResolver().getPersistedUriPermissions().get(0).getUri());
    }

    @Test public void aReturningUserSkipsTheIntro() throws Exception {
        Activity a = startInFolder();
        await(() -> texts(a).contains("Refresh"));
        assertFalse(texts(a).contains("One small step, once"));
        // find throws AssertionError when no shown text starts with the message, so this call acts
        // as the assertion.
        find(a, "No statuses found in that folder yet.");
    }

    @Test public void listsPhotosAndVideosNewestFirst() throws Exception {
        put("a.jpg", "image/jpeg", 1797325500000L);
        put("b.mp4", "video/mp4", 1797433920000L);
        // The text file, the file with a null mime and the subdirectory below are all left out, so
        // only the jpg and mp4 are counted and the header reads 2.
        put("notes.txt", "text/plain", 1797500000000L);
        put("blob", null, 1797500000000L);
        new File(StatusesProvider.dir, "sub").mkdir();
        Activity a = startInFolder();
        await(() -> texts(a).contains("2 statuses, newest first"));
        List<String> t = texts(a);
        int head = t.indexOf("2 statuses, newest first");
        // Rows sort by last-modified, descending, so the later b.mp4 precedes a.jpg. The Change
        // folder button follows the last row.
        assertEquals(Arrays.asList("Video  \u00b7  Wed 3:12 pm  \u00b7  b.mp4",
            "Photo  \u00b7  Tue 9:05 am  \u00b7  a.jpg", "Change folder"), t.subList(head + 1, head + 4));

        put("c.png", "image/png", 1797600000000L);
        // Two quick taps list each status once.
        click(a, "Refresh");
        click(a, "Refresh");
        await(() -> texts(a).contains("3 statuses, newest first"));
        // Leaves time for a late result from the second tap to arrive. A duplicated listing would
        // then show in the recheck of the count.
        Thread.sleep(300);
        idle();
        assertTrue(texts(a).contains("3 statuses, newest first"));
        click(a, "Change folder");
        assertTrue(texts(a).contains("Choose the statuses folder"));
    }

    @Test public void aRowPreviewsItsPhotoOrVideo() throws Exception {
        put("a.jpg", "image/jpeg", 1000);
        put("b.mp4", "video/mp4", 2000);
        Activity a = listed(2);
        click(a, "Photo");
        assertTrue(texts(a).contains("a.jpg"));
        // The preview arrives asynchronously; the condition holds once the ImageView carries a
        // BitmapDrawable with a non-null bitmap.
        await(() -> shown(a, ImageView.class).get(0).getDrawable() instanceof BitmapDrawable d && d.getBitmap() != null);
        click(a, "Back to list");
        click(a, "Video");
        assertTrue(texts(a).contains("b.mp4"));
        assertTrue(shown(a, VideoView.class).get(0).isPlaying());
        click(a, "Back to list");
        assertTrue(texts(a).contains("2 statuses, newest first"));
    }

    @Test public void saveCopiesTheStatusIntoTheGallery() throws Exception {
        put("a.jpg", "image/jpeg", 1000);
        Activity a = listed(1);
        click(a, "Photo");
        click(a, "Save to gallery");
        await(() -> "Saved to your gallery".equals(ShadowToast.getTextOfLatestToast()));
        Cursor row = gallery(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "a.jpg");
        assertEquals("image/jpeg", row.getString(1));
        // The stored relative path may end in a slash, which is stripped before comparing.
        assertEquals("Pictures/StatusSaver", row.getString(2).replaceAll("/$", ""));
        // Column 0 is _ID, the first entry of the projection in gallery.
        Uri saved = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row.getString(0));
        try (InputStream in = app.getContentResolver().openInputStream(saved)) {
            assertTrue(Arrays.equals(png, in.readAllBytes()));
        }

        // With the source gone, the second save cannot read it and must end in the failure toast.
        new File(StatusesProvider.dir, "a.jpg").delete();
        click(a, "Save to gallery");
        await(() -> "That one could not be saved".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test public void saveAllAfterTheRewardCopiesEveryStatus() throws Exception {
        put("a.jpg", "image/jpeg", 1000);
        put("b.mp4", "video/mp4", 2000);
        Activity a = listed(2);
        // The rewarded ad preloaded at start shows at once: RewardedAd.show calls the reward
        // listener before dismissing, so both files are copied.
        click(a, "Save all (short advert)");
        await(() -> "Saved 2 statuses to your gallery".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("video/mp4", gallery(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "b.mp4").getString(1));

        // The next ad sat unshown past its hour and fails to show; the tap after that saves again.
        expireAds();
        // With b.mp4 gone, the save that follows has only a.jpg to copy, so the toast counts 1.
        new File(StatusesProvider.dir, "b.mp4").delete();
        click(a, "Save all (short advert)");
        click(a, "Save all (short advert)");
        await(() -> "Saved 1 statuses to your gallery".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test public void saveAllWithNoAdReadyCountsOnlyTheSavedOnes() throws Exception {
        // Ad loads now answer with errors, so no rewarded ad is ready when Save all is tapped. The
        // count reflects only the file that still exists.
        network(false);
        put("a.jpg", "image/jpeg", 1000);
        put("b.mp4", "video/mp4", 2000);
        Activity a = listed(2);
        new File(StatusesProvider.dir, "b.mp4").delete();
        click(a, "Save all (short advert)");
        await(() -> "Saved 1 statuses to your gallery".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test public void repostSendsTheStatusToWhatsAppOrElseToTheChooser() throws Exception {
        put("b.mp4", "video/mp4", 2000);
        Activity a = listed(1);
        click(a, "Video");
        click(a, "Repost to my status");
        Intent send = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("com.whatsapp", send.getPackage());
        assertEquals("video/mp4", send.getType());
        Uri status = DocumentsContract.buildDocumentUriUsingTree(tree, "b.mp4");
        assertEquals(status, send.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class));
        // Only the read-grant bit is checked; other flags may be set alongside it.
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION);

        // The phone has the system chooser, and no WhatsApp.
        ComponentName system = new ComponentName("android", "ChooserActivity");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(system);
        IntentFilter choose = new IntentFilter(Intent.ACTION_CHOOSER);
        choose.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(system, choose);
        // From here, starting an intent no registered activity resolves throws. The
        // package-targeted send fails, and the chooser, resolved by the system component
        // registered above, must be used instead.
        shadowOf(app).checkActivities(true);
        click(a, "Repost to my status");
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Share status", chooser.getCharSequenceExtra(Intent.EXTRA_TITLE));
        Intent any = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        // No package on the inner intent leaves the choice of app open.
        assertNull(any.getPackage());
        assertEquals(status, any.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class));
    }

    @Test public void anInterstitialShowsWhenLoadedAndTheNextLoadsAfterIt() throws Exception {
        Activity a = start();
        idle();
        // The ad preloaded at start shows. The load started after it is answered on the next idle.
        assertTrue(Ads.showInterstitial(a));
        idle();
        network(false);
        // This shows the ad loaded while the network was on; the load that follows it fails.
        assertTrue(Ads.showInterstitial(a));
        idle();
        network(true);
        // No ad is held, so the call returns false. After the next idle one is loaded again.
        assertFalse(Ads.showInterstitial(a));
        idle();
        assertTrue(Ads.showInterstitial(a));
        idle();
        // An expired ad fails to show, and is dropped for a fresh one.
        expireAds();
        // The held ad is past its hour and fails to show, yet the call reports true. The ad is
        // dropped, so the immediate next call has none.
        assertTrue(Ads.showInterstitial(a));
        assertFalse(Ads.showInterstitial(a));
        idle();
        assertTrue(Ads.showInterstitial(a));
        // USE_TEST_ADS switches all three units together.
        for (String id : new String[] {AdsConfig.bannerId(), AdsConfig.interstitialId(), AdsConfig.rewardedId()}) {
            assertTrue(id, id.startsWith("ca-app-pub-3940256099942544/"));
        }
    }

    // ---------------------------------------------------------------- helpers

    private Activity start() {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage("dev.pages.status_saver.twa");
        return Robolectric.buildActivity(MainActivity.class, launch).setup().get();
    }

    private Activity startInFolder() {
        // commit writes synchronously, so the tree is stored before start builds the activity.
        prefs().edit().putString("tree", tree.toString()).commit();
        return start();
    }

    private Activity listed(int count) throws Exception {
        Activity a = startInFolder();
        // Returns only after the header shows exactly count statuses, so callers can tap rows at
        // once.
        await(() -> texts(a).contains(count + " statuses, newest first"));
        return a;
    }

    private SharedPreferences prefs() {
        return app.getSharedPreferences("statussaver", Context.MODE_PRIVATE);
    }

    /**
     * A null mime is stored as is; the provider then reports a null type for that file.
     */
    private void put(String name, String mime, long modified) throws Exception {
        File f = new File(StatusesProvider.dir, name);
        try (FileOutputStream out = new FileOutputStream(f)) { out.write(png); }
        // The provider reports this as last-modified, which sets the row order and the weekday and
        // time labels.
        f.setLastModified(modified);
        StatusesProvider.mimes.put(name, mime);
    }

    private void network(boolean on) {
        // Tests switch this off to make ad loads fail and back on to let them succeed, as the
        // assertions around each call show.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setDefaultNetworkActive(on);
    }

    /** The gallery row of that name: its id, mime type and relative path. */
    private Cursor gallery(Uri table, String name) {
        Cursor c = app.getContentResolver().query(table, new String[] {MediaStore.MediaColumns._ID,
            MediaStore.MediaColumns.MIME_TYPE, MediaStore.MediaColumns.RELATIVE_PATH},
            MediaStore.MediaColumns.DISPLAY_NAME + " = ?", new String[] {name}, null);
        // false here means no gallery row has that display name; the name is the failure message.
        // The cursor is returned on its first row and is not closed.
        assertTrue(name, c.moveToFirst());
        return c;
    }

    /**
     * Two hours of main-looper clock move SystemClock.elapsedRealtime past
     * AdLoadCallback.expired's one-hour limit and run whatever was posted in that span.
     */
    private static void expireAds() { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofHours(2)); }

    private static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    /** Idles the main looper until the worker threads' results arrive, for ten seconds at most. */
    private static void await(BooleanSupplier done) throws InterruptedException {
        // 1000 rounds of 10 ms give the bound. Idling after each sleep runs results that worker
        // threads posted to the main looper.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            idle();
        }
        // The final check makes a timeout fail the test instead of returning quietly.
        assertTrue(done.getAsBoolean());
    }

    private static void click(Activity a, String prefix) {
        find(a, prefix).performClick();
        // Runs whatever the click posted before the test inspects the screen.
        idle();
    }

    /**
     * Returns the first match in depth-first view order. A prefix such as "Photo" matches a whole
     * row label, and buttons qualify since Button extends TextView.
     */
    private static TextView find(Activity a, String prefix) {
        for (TextView t : shown(a, TextView.class)) {
            if (t.getText().toString().startsWith(prefix)) return t;
        }
        throw new AssertionError("not shown: " + prefix);
    }

    private static List<String> texts(Activity a) {
        List<String> texts = new ArrayList<>();
        for (TextView t : shown(a, TextView.class)) texts.add(t.getText().toString());
        return texts;
    }

    private static <T extends View> List<T> shown(Activity a, Class<T> type) {
        List<T> found = new ArrayList<>();
        collect(a.getWindow().getDecorView(), type, found);
        return found;
    }

    private static <T extends View> void collect(View v, Class<T> type, List<T> found) {
        // isShown is false when this view or any ancestor is not visible, so whole hidden screens
        // are skipped along with their children.
        if (!v.isShown()) return;
        if (type.isInstance(v)) found.add(type.cast(v));
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), type, found);
        }
    }
}
