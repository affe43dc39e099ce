/*
 * Robolectric tests that start VagoActivity with an intent naming a PNG file, tap its views by
 * their position in the layout tree, and check what the shadowed content resolver recorded as
 * MediaStore inserts, updates and deletes. The test images colour each pixel by its own
 * coordinates, so the corner pixels of a saved PNG show which part of the image was cut out. A
 * save is expected to insert a pending entry, write the PNG to that entry's stream, then update
 * only IS_PENDING to 0. If the write fails, the entry is deleted instead. Video entries go through
 * Seged in the same two steps, insert and then update.
 */
package hu.tormevan.felvevo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.List;

/** A vágó és a média-tár munkái, ahogy az Android indítja őket. */
@RunWith(RobolectricTestRunner.class)
public class VagoActivityTest {

    /**
     * Each test gets a fresh folder, and newFile throws if the name already exists, so kepFajl can
     * be called only once per test.
     */
    @Rule public TemporaryFolder mappa = new TemporaryFolder();

    /** Képpont színe a helyéből: piros x, zöld y, kék a felső bitjeik. */
    static int szin(int x, int y) {
        // Blue holds bits 8 and up of each coordinate, so every pixel is distinct while x and y
        // stay below 4096; for example, szin(340, 210) is rgb(84, 210, 16).
        return Color.rgb(x & 0xFF, y & 0xFF, (x >> 8) * 16 + (y >> 8));
    }

    /**
     * Writes at quality 100, but PNG is lossless anyway, so decoded pixels compare exactly with
     * szin.
     */
    String kepFajl(int w, int h) throws Exception {
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < h; y++) for (int x = 0; x < w; x++) b.setPixel(x, y, szin(x, y));
        File f = mappa.newFile("kep.png");
        try (FileOutputStream os = new FileOutputStream(f)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, os);
        }
        return f.getPath();
    }

    /**
     * setup() runs create, start and resume, and idling the main looper then runs any work the
     * activity posted, such as loading the file or showing a toast.
     */
    static VagoActivity indit(String fajl) {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), VagoActivity.class)
                .putExtra("fajl", fajl);
        VagoActivity a = Robolectric.buildActivity(VagoActivity.class, i).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return a;
    }

    static ViewGroup gyoker(VagoActivity a) {
        // The views are found by index: child 0 of the root is the canvas and child 1 is the
        // button row, where index 0 cancels and index 1 saves.
        return (ViewGroup) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
    }

    static void gomb(VagoActivity a, int i) {
        ((ViewGroup) gyoker(a).getChildAt(1)).getChildAt(i).performClick();
    }

    static ShadowContentResolver tar() {
        return shadowOf(RuntimeEnvironment.getApplication().getContentResolver());
    }

    /** Menti a kijelölést, és visszaadja a tárba írt PNG-t. */
    static Bitmap ment(VagoActivity a) {
        Uri uri = Uri.parse(MediaStore.Images.Media.EXTERNAL_CONTENT_URI + "/1");
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // The shadow numbers the next insert one above this value, so the entry becomes the /1 URI
        // whose output stream is captured here.
        tar().setNextDatabaseIdForInserts(0);
        tar().registerOutputStream(uri, png);
        gomb(a, 1);
        assertEquals(uri, tar().getUpdateStatements().get(0).getUri());
        byte[] b = png.toByteArray();
        return BitmapFactory.decodeByteArray(b, 0, b.length);
    }

    static void reszlet(Bitmap b, int x, int y, int w, int h) {
        assertEquals(w, b.getWidth());
        assertEquals(h, b.getHeight());
        // Only the two corners are compared, but because colours encode position, they fix both
        // the offset and the size of the crop.
        assertEquals(szin(x, y), b.getPixel(0, 0));
        assertEquals(szin(x + w - 1, y + h - 1), b.getPixel(w - 1, h - 1));
    }

    /** A beszúrt bejegyzés: időbélyeges név, típus, mappa, és még függőben. */
    static void fuggo(ContentValues v, String kit, String mime, String mappa) {
        // The name must look like Minta_YYYY-MM-DD_HH-MM-SS followed by the given extension.
        assertTrue(v.getAsString(MediaStore.MediaColumns.DISPLAY_NAME)
                .matches("Minta_\\d{4}-\\d\\d-\\d\\d_\\d\\d-\\d\\d-\\d\\d\\." + kit));
        assertEquals(mime, v.getAsString(MediaStore.MediaColumns.MIME_TYPE));
        assertEquals(mappa, v.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
        assertEquals(1, (int) v.getAsInteger(MediaStore.MediaColumns.IS_PENDING));
    }

    @Test public void mentiAKezdoKijelolest() throws Exception {
        VagoActivity a = indit(kepFajl(400, 300));
        assertEquals("hu.tormevan.felvevo", a.getPackageName());
        assertEquals(34, a.getApplicationInfo().targetSdkVersion);
        assertTrue(gyoker(a).getChildAt(1).getHeight() > 0);

        // For a 400×300 image, the default selection spans x 60..339 and y 90..209, which leaves
        // 15% margins at the sides and 30% above and below.
        reszlet(ment(a), 60, 90, 280, 120);
        List<ShadowContentResolver.InsertStatement> be = tar().getInsertStatements();
        assertEquals(1, be.size());
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, be.get(0).getUri());
        fuggo(be.get(0).getContentValues(), "png", "image/png", "Pictures/Minta Felvevő");
        ContentValues kesz = tar().getUpdateStatements().get(0).getContentValues();
        assertEquals(1, kesz.size());
        assertEquals(0, (int) kesz.getAsInteger(MediaStore.MediaColumns.IS_PENDING));
        assertEquals("✂ Mentve: Képek / Minta Felvevő", ShadowToast.getTextOfLatestToast());
        assertTrue(a.isFinishing());
    }

    static void huz(View v, float x0, float y0, float x1, float y1) {
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x0, y0, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, x1, y1, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x1, y1, 0));
    }

    @Test public void erintesselIgazitottKijelolestMent() throws Exception {
        VagoActivity a = indit(kepFajl(400, 300));
        View v = gyoker(a).getChildAt(0);
        // a kép helye és méretezése a vásznon, ahogy a nézet kiszámolja
        float pad = Seged.dp(a, 16);
        // The image is fitted inside the view minus padding on each side and then centred. For
        // example, a 1000×800 view with pad 32 gives s = min(936/400, 736/300) = 2.34, bal = 32
        // and fent = 49.
        float s = Math.min((v.getWidth() - 2 * pad) / 400, (v.getHeight() - 2 * pad) / 300);
        float bal = (v.getWidth() - 400 * s) / 2, fent = (v.getHeight() - 300 * s) / 2;
        // jobb alsó sarok a képen túlra: a kép szélén áll meg, (60, 90)-(400, 300)
        huz(v, bal + 340 * s, fent + 210 * s, bal + 500 * s, fent + 400 * s);
        // messzire balra fel mozgatva a kép szélénél elvágva, (0, 0)-(340, 210)
        huz(v, bal + 230 * s, fent + 195 * s, bal - 1000, fent - 1000);
        // majd a kép (10, 20) pontjával arrébb, (10, 20)-(350, 230)
        huz(v, bal + 170 * s, fent + 105 * s, bal + 180 * s, fent + 125 * s);
        // a bal felső sarok a szemközti sarkon túlra: 30 dp-re megáll tőle
        huz(v, bal + 10 * s, fent + 20 * s, bal + 1000, fent + 1000);
        // m is the minimum side in image pixels. If Seged.dp(a, 30) gave 60 and s were 2.34, m
        // would be round(25.6) = 26, and the crop would start at (324, 204) and be 26×26.
        int m = Math.round(Seged.dp(a, 30) / s);
        reszlet(ment(a), 350 - m, 230 - m, m, m);
    }

    @Test public void megseNemMent() throws Exception {
        VagoActivity a = indit(kepFajl(400, 300));
        gomb(a, 0);
        assertTrue(a.isFinishing());
        assertTrue(tar().getInsertStatements().isEmpty());
    }

    @Test public void hibasFajlBezarKisKijelolesNemMent() throws Exception {
        // A missing file and a file that does not decode as an image must each close the activity
        // as soon as it starts.
        assertTrue(indit(new File(mappa.getRoot(), "nincs.png").getPath()).isFinishing());
        File szoveg = mappa.newFile("szoveg.png");
        Files.writeString(szoveg.toPath(), "nem kép");
        assertTrue(indit(szoveg.getPath()).isFinishing());

        // A 5×5 image leaves a default selection below the size the activity accepts, so saving
        // only shows a toast and the activity stays open.
        VagoActivity a = indit(kepFajl(5, 5));
        gomb(a, 1);
        assertEquals("Jelölj ki nagyobb részt.", ShadowToast.getTextOfLatestToast());
        assertTrue(tar().getInsertStatements().isEmpty());
        assertFalse(a.isFinishing());
    }

    @Test public void videoKetHivasban() {
        Context c = RuntimeEnvironment.getApplication();
        // The first call must leave a pending entry in the Movies folder and return its URI.
        Uri uri = Seged.videoUj(c);
        ShadowContentResolver.InsertStatement be = tar().getInsertStatements().get(0);
        assertEquals(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, be.getUri());
        fuggo(be.getContentValues(), "mp4", "video/mp4", "Movies/Minta Felvevő");

        // The second call takes that URI and changes only the pending flag, so it must come after
        // the recording has finished.
        Seged.videoKesz(c, uri);
        ShadowContentResolver.UpdateStatement kesz = tar().getUpdateStatements().get(0);
        assertEquals(uri, kesz.getUri());
        assertEquals(0, (int) kesz.getContentValues().getAsInteger(MediaStore.MediaColumns.IS_PENDING));
    }

    /** A média-tár, amely bejegyzést ad, de írni nem enged. */
    public static class ZartTar extends ContentProvider {
        /**
         * Public, static and with a default constructor, so Robolectric can create it from the
         * class alone.
         */
        @Override public boolean onCreate() { return true; }
        /**
         * The fixed id 9 lets the test below know which URI the failed save must delete.
         */
        @Override public Uri insert(Uri uri, ContentValues v) { return Uri.withAppendedPath(uri, "9"); }
        /**
         * Any attempt to open the entry's stream fails, which sends the save down its error path.
         */
        @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            throw new FileNotFoundException(uri.toString());
        }
        @Override public int delete(Uri uri, String s, String[] a) { return 1; }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri uri) { return null; }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    @Test public void sikertelenMentesToroljaABejegyzest() throws Exception {
        // Registering under the MediaStore authority routes the activity's resolver calls to
        // ZartTar instead of the shadow's default handling.
        Robolectric.setupContentProvider(ZartTar.class, MediaStore.AUTHORITY);
        VagoActivity a = indit(kepFajl(400, 300));
        gomb(a, 1);
        // After the write fails, the new entry must be deleted, and the pending flag must never be
        // cleared.
        assertEquals(List.of(Uri.parse(MediaStore.Images.Media.EXTERNAL_CONTENT_URI + "/9")),
                tar().getDeletedUris());
        assertTrue(tar().getUpdateStatements().isEmpty());
        assertEquals("Nem sikerült menteni.", ShadowToast.getTextOfLatestToast());
        assertTrue(a.isFinishing());
    }
}
