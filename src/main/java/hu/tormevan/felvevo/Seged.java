/*
 * Shared helpers for building the user interface in code and for writing files into the shared
 * media store. dp converts density-independent values to pixels, and gomb uses it to size the
 * padding, the height and the rounded background it gets from kerek. idobelyeg gives a timestamp
 * to the second, which names both the PNG and the MP4 entries. An image is stored in a single call
 * by kepMent. A video takes two calls: videoUj creates a pending entry, and videoKesz must later
 * be called with that Uri once the content is written.
 */
package hu.tormevan.felvevo;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.TextView;

import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** Közös segédfüggvények és téma-színek. */
final class Seged {

    /**
     * MAPPA is the subfolder name used under both the Pictures and the Movies directories.
     */
    static final String MAPPA = "Minta Felvevő";
    static final String VERZIO = "1.0";

    // téma (sötétkék)
    static final int HATTER   = 0xFF0B2147;
    static final int KARTYA   = 0xFF163566;
    static final int HALVANY  = 0xFF9FB6DC;
    static final int IRAS     = 0xFFE8F0FF;
    static final int NARANCS  = 0xFFFF8A1F;
    static final int KEK      = 0xFF3B82F6;
    static final int PIROS    = 0xFFE5484D;
    static final int GOMB     = 0xFF1C3F78;
    static final int SZEL     = 0xFF2B4F8A;
    static final int SAV      = 0xFF0F2A52;

    private Seged() {}

    /**
     * The result is rounded to the nearest pixel, so 18 dp on a display with density 2.0 gives 36
     * px.
     */
    static int dp(Context c, float v) {
        return Math.round(TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, v, c.getResources().getDisplayMetrics()));
    }

    /**
     * sugarPx goes straight to setCornerRadius, which takes pixels, so callers convert it first as
     * gomb does. A stroke is added only when szelPx is positive.
     */
    static GradientDrawable kerek(int szin, float sugarPx, int szelSzin, int szelPx) {
        GradientDrawable d = new GradientDrawable();
        d.setColor(szin);
        d.setCornerRadius(sugarPx);
        if (szelPx > 0) d.setStroke(szelPx, szelSzin);
        return d;
    }

    static TextView gomb(Context c, String felirat, int szin) {
        TextView t = new TextView(c);
        t.setText(felirat);
        t.setTextColor(IRAS);
        t.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        // Only vertical centering is set here, so callers that want centered text set
        // Gravity.CENTER themselves.
        t.setGravity(Gravity.CENTER_VERTICAL);
        t.setPadding(dp(c, 18), 0, dp(c, 18), 0);
        t.setMinHeight(dp(c, 56));
        t.setBackground(kerek(szin, dp(c, 16), SZEL, dp(c, 1)));
        t.setClickable(true);
        return t;
    }

    static String idobelyeg() {
        // Locale.US keeps the digits ASCII on any device locale. Two calls within the same second
        // return the same text.
        return new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss", Locale.US).format(new Date());
    }

    /** PNG mentése a Képek/<MAPPA> alá (Android 10+, szükséges MediaStore). */
    static Uri kepMent(Context c, Bitmap bm) {
        ContentResolver cr = c.getContentResolver();
        ContentValues v = new ContentValues();
        v.put(MediaStore.MediaColumns.DISPLAY_NAME, "Minta_" + idobelyeg() + ".png");
        v.put(MediaStore.MediaColumns.MIME_TYPE, "image/png");
        v.put(MediaStore.MediaColumns.RELATIVE_PATH,
                Environment.DIRECTORY_PICTURES + "/" + MAPPA);
        // The pending flag keeps the entry hidden from other apps while its bytes are still being
        // written.
        v.put(MediaStore.MediaColumns.IS_PENDING, 1);
        Uri uri = cr.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, v);
        // If insert yields no Uri, null is returned and no stream is opened.
        if (uri == null) return null;
        try (OutputStream os = cr.openOutputStream(uri)) {
            bm.compress(Bitmap.CompressFormat.PNG, 100, os);
        } catch (Exception e) {
            // If the write fails, the entry is deleted so no empty pending item is left behind,
            // and null reports the failure.
            cr.delete(uri, null, null);
            return null;
        }
        // The values are cleared so that the update changes only the pending flag.
        v.clear();
        v.put(MediaStore.MediaColumns.IS_PENDING, 0);
        cr.update(uri, v, null, null);
        return uri;
    }

    /** Üres videó-bejegyzés létrehozása (a Mozik/<MAPPA> alá). */
    static Uri videoUj(Context c) {
        ContentValues v = new ContentValues();
        v.put(MediaStore.MediaColumns.DISPLAY_NAME, "Minta_" + idobelyeg() + ".mp4");
        v.put(MediaStore.MediaColumns.MIME_TYPE, "video/mp4");
        v.put(MediaStore.MediaColumns.RELATIVE_PATH,
                Environment.DIRECTORY_MOVIES + "/" + MAPPA);
        v.put(MediaStore.MediaColumns.IS_PENDING, 1);
        // The entry stays pending and may be null. The caller must write to it and then call
        // videoKesz.
        return c.getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, v);
    }

    /**
     * Clearing the pending flag makes the finished video visible in the media store.
     */
    static void videoKesz(Context c, Uri uri) {
        ContentValues v = new ContentValues();
        v.put(MediaStore.MediaColumns.IS_PENDING, 0);
        c.getContentResolver().update(uri, v, null, null);
    }
}
