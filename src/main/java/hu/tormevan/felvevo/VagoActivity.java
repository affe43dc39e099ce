/*
 * Shows an image file, lets the user drag a crop rectangle over it, and saves the selected part as
 * a PNG. onCreate decodes the path from the "fajl" extra and builds the canvas above a bottom bar
 * with Cancel and Save. On Save, the canvas reports the rectangle in bitmap pixels; that rectangle
 * is clamped, cut out and handed to Seged.kepMent. Vaszon holds the image's screen rectangle and
 * scale, computed in onSizeChanged, and keeps the crop rectangle in screen coordinates. Touches
 * move or resize that rectangle within the image.
 */
package hu.tormevan.felvevo;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

/** Vágó nézet: a képen kijelölt téglalapot PNG-be menti. */
public class VagoActivity extends Activity {

    private Bitmap kep;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String utvonal = getIntent().getStringExtra("fajl");
        // The file is decoded at full size. A missing or undecodable file gives null, and the
        // activity closes at once.
        kep = BitmapFactory.decodeFile(utvonal);
        if (kep == null) { finish(); return; }

        LinearLayout gyoker = new LinearLayout(this);
        gyoker.setOrientation(LinearLayout.VERTICAL);
        gyoker.setBackgroundColor(Seged.HATTER);

        Vaszon vaszon = new Vaszon(this);
        // A height of 0 with weight 1 gives the canvas all the space the bar leaves free.
        gyoker.addView(vaszon, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

        LinearLayout alul = new LinearLayout(this);
        alul.setGravity(Gravity.CENTER);
        int p = Seged.dp(this, 12);
        alul.setPadding(p, p, p, p);
        alul.setBackgroundColor(Seged.SAV);
        TextView megsem = Seged.gomb(this, "✕  Mégse", Seged.GOMB);
        TextView ment = Seged.gomb(this, "✔  Mentés", Seged.KEK);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
        lp.setMargins(p / 2, 0, p / 2, 0);
        megsem.setGravity(Gravity.CENTER);
        ment.setGravity(Gravity.CENTER);
        alul.addView(megsem, lp);
        // The second button gets its own copy of the same width, weight and margins.
        alul.addView(ment, new LinearLayout.LayoutParams(lp));
        gyoker.addView(alul);
        setContentView(gyoker);

        megsem.setOnClickListener(v -> finish());
        ment.setOnClickListener(v -> {
            RectF ker = vaszon.kepKeret();
            // The rectangle is rounded and clamped to the bitmap so x+w and y+h never pass its
            // size. For example, with width 1000, left 900.6 and width 100.2, x is 901 and w is
            // min(99, 100) = 99.
            int x = Math.max(0, Math.round(ker.left));
            int y = Math.max(0, Math.round(ker.top));
            int w = Math.min(kep.getWidth() - x, Math.round(ker.width()));
            int h = Math.min(kep.getHeight() - y, Math.round(ker.height()));
            // Pieces under 4 px in either direction are refused, which also keeps createBitmap
            // away from zero or negative sizes.
            if (w < 4 || h < 4) {
                Toast.makeText(this, "Jelölj ki nagyobb részt.", Toast.LENGTH_SHORT).show();
                return;
            }
            Bitmap part = Bitmap.createBitmap(kep, x, y, w, h);
            Uri uri = Seged.kepMent(this, part);
            Toast.makeText(this, uri != null
                    ? "✂ Mentve: Képek / " + Seged.MAPPA : "Nem sikerült menteni.",
                    Toast.LENGTH_LONG).show();
            // The activity closes after the save attempt whether or not it succeeded.
            finish();
        });
    }

    private class Vaszon extends View {
        final Paint kp = new Paint(Paint.FILTER_BITMAP_FLAG);
        final Paint keret = new Paint(Paint.ANTI_ALIAS_FLAG);
        final Paint sotet = new Paint();
        final Paint fogo = new Paint(Paint.ANTI_ALIAS_FLAG);
        final RectF hely = new RectF();     // a kép helye a vásznon
        RectF ker;                          // a jelölt keret (képernyő-koord.)
        float s;                            // méretezés
        /**
         * Corner indexes follow the sarok array: 0 top-left, 1 top-right, 2 bottom-left, 3
         * bottom-right. -1 means the touch grabbed nothing.
         */
        int fog = -1;                       // 0-3 sarok, 4 mozgatás
        /**
         * The previous touch position, from which moves are computed as deltas.
         */
        float ex, ey;                       // érintés-emlékezet

        Vaszon(Context c) {
            super(c);
            keret.setColor(Seged.NARANCS);
            keret.setStyle(Paint.Style.STROKE);
            keret.setStrokeWidth(Seged.dp(c, 3));
            sotet.setColor(Color.argb(140, 5, 15, 35));
            fogo.setColor(Seged.NARANCS);
        }

        /**
         * The scale fits the whole image inside the view less 16 dp per side and keeps the aspect
         * ratio, so small images are enlarged. For example, a 1080x1600 view at density 3 with a
         * 2000x1500 image gives min(984/2000, 1504/1500) = 0.492. The selection is reset on every
         * size change to 70% of the image width and 40% of its height, centered.
         */
        @Override protected void onSizeChanged(int w, int h, int ow, int oh) {
            float pad = Seged.dp(getContext(), 16);
            s = Math.min((w - 2 * pad) / kep.getWidth(),
                         (h - 2 * pad) / kep.getHeight());
            float kw = kep.getWidth() * s, kh = kep.getHeight() * s;
            hely.set((w - kw) / 2, (h - kh) / 2, (w + kw) / 2, (h + kh) / 2);
            float bx = kw * 0.15f, by = kh * 0.30f;
            ker = new RectF(hely.left + bx, hely.top + by, hely.right - bx, hely.bottom - by);
        }

        @Override protected void onDraw(Canvas c) {
            // A null source rectangle draws the whole bitmap scaled into hely.
            c.drawBitmap(kep, null, hely, kp);
            // sötétítés a keret körül
            c.drawRect(hely.left, hely.top, hely.right, ker.top, sotet);
            // The top and bottom bands span the full width, while the side bands cover only the
            // rectangle's height, so no area is darkened twice.
            c.drawRect(hely.left, ker.bottom, hely.right, hely.bottom, sotet);
            c.drawRect(hely.left, ker.top, ker.left, ker.bottom, sotet);
            c.drawRect(ker.right, ker.top, hely.right, ker.bottom, sotet);
            // The corner radius 8 is in pixels, not dp.
            c.drawRoundRect(ker, 8, 8, keret);
            float g = Seged.dp(getContext(), 9);
            c.drawCircle(ker.left, ker.top, g, fogo);
            c.drawCircle(ker.right, ker.top, g, fogo);
            c.drawCircle(ker.left, ker.bottom, g, fogo);
            c.drawCircle(ker.right, ker.bottom, g, fogo);
        }

        /** A keret képi (akt. felbontás) koordinátákban. */
        RectF kepKeret() {
            // This reverses the mapping from onSizeChanged by subtracting the image offset and
            // dividing by s. With s 0.5, hely.left 40 and ker.left 140, the left edge is 200. The
            // values may be fractional and are rounded by the caller.
            return new RectF((ker.left - hely.left) / s, (ker.top - hely.top) / s,
                             (ker.right - hely.left) / s, (ker.bottom - hely.top) / s);
        }

        @Override public boolean onTouchEvent(MotionEvent e) {
            float x = e.getX(), y = e.getY();
            // The grab distance is 36 dp, far larger than the 9 dp handles that are drawn, so
            // corners are easy to hit.
            float fogT = Seged.dp(getContext(), 36);
            switch (e.getActionMasked()) {
                case MotionEvent.ACTION_DOWN: {
                    fog = -1;
                    float[][] sarok = {{ker.left, ker.top}, {ker.right, ker.top},
                                       {ker.left, ker.bottom}, {ker.right, ker.bottom}};
                    // Corners are tested before the interior and the first corner in range wins,
                    // so a touch near a corner resizes rather than moves.
                    for (int i = 0; i < 4; i++)
                        if (Math.hypot(x - sarok[i][0], y - sarok[i][1]) < fogT) { fog = i; break; }
                    // A touch outside both the rectangle and the handles leaves fog at -1, so
                    // later moves only update ex and ey.
                    if (fog < 0 && ker.contains(x, y)) fog = 4;
                    ex = x; ey = y;
                    return true;
                }
                case MotionEvent.ACTION_MOVE: {
                    float dx = x - ex, dy = y - ey;
                    ex = x; ey = y;
                    float min = Seged.dp(getContext(), 30);
                    if (fog == 4) {
                        // The delta is clamped so the rectangle stays inside the image. If its
                        // left edge is 10 px from the image edge, a drag of -25 becomes -10.
                        dx = Math.max(hely.left - ker.left, Math.min(hely.right - ker.right, dx));
                        dy = Math.max(hely.top - ker.top, Math.min(hely.bottom - ker.bottom, dy));
                        ker.offset(dx, dy);
                    } else if (fog >= 0) {
                        // A dragged corner follows the finger's absolute position rather than the
                        // delta. It is clamped to the image edge and kept at least 30 dp from the
                        // opposite edge.
                        if (fog == 0 || fog == 2) ker.left = Math.max(hely.left, Math.min(ker.right - min, x));
                        else ker.right = Math.min(hely.right, Math.max(ker.left + min, x));
                        if (fog == 0 || fog == 1) ker.top = Math.max(hely.top, Math.min(ker.bottom - min, y));
                        else ker.bottom = Math.min(hely.bottom, Math.max(ker.top + min, y));
                    }
                    invalidate();
                    return true;
                }
            }
            // Other actions such as release are consumed as well. fog keeps its value until the
            // next press resets it.
            return true;
        }
    }
}
