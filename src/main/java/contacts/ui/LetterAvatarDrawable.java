/*
 * Draws a round avatar from a name's first letter: a shadow disk, a gradient fill based on a
 * colour chosen from the name, a highlight spot, and the centred initial. The initial and colour
 * are fixed in the constructor, while draw sizes every shape from the current bounds, so one
 * instance fits any view size.
 */
package contacts.ui;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;

import com.galaxy.contactvcfbackup.MainActivity;

import java.util.Locale;

public final class LetterAvatarDrawable extends Drawable {
    public final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint shadowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint highlightPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final String initial;
    public final int baseColor;

    public LetterAvatarDrawable(String name) {
        String cleanName = name == null ? "" : name.trim();
        // The name is trimmed first, so "  bob" gives "B"; a null or blank name gives "?".
        initial = cleanName.length() == 0 ? "?" : cleanName.substring(0, 1).toUpperCase(Locale.US);
        int[] colors = new int[]{
                Color.parseColor("#2563EB"),
                Color.parseColor("#059669"),
                Color.parseColor("#DC2626"),
                Color.parseColor("#7C3AED"),
                Color.parseColor("#EA580C"),
                Color.parseColor("#0891B2")
        };
        // The same name always gets the same colour; floorMod keeps the index in range for every hash.
        baseColor = colors[Math.floorMod(cleanName.hashCode(), colors.length)];
        shadowPaint.setColor(Color.argb(36, 15, 23, 42));
        highlightPaint.setColor(Color.argb(82, 255, 255, 255));
        textPaint.setColor(Color.WHITE);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTypeface(Typeface.DEFAULT_BOLD);
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        // The radius comes from the shorter side, so the circle fits non-square bounds. For
        // example, 100x80 bounds give radius 40, a fill radius of 36.8, and a shadow of radius
        // 35.2 shifted down by 3.2.
        float radius = Math.min(bounds.width(), bounds.height()) / 2f;
        float cx = bounds.centerX();
        float cy = bounds.centerY();
        canvas.drawCircle(cx, cy + radius * 0.08f, radius * 0.88f, shadowPaint);
        // The gradient is rebuilt on each draw because it spans the current bounds. It runs from a
        // white-blended tint of baseColor at the top left to a black-blended tint at the bottom
        // right.
        LinearGradient gradient = new LinearGradient(
                bounds.left, bounds.top, bounds.right, bounds.bottom,
                MainActivity.blendColor(baseColor, 0.28f, Color.WHITE),
                MainActivity.blendColor(baseColor, 0.16f, Color.BLACK),
                Shader.TileMode.CLAMP);
        fillPaint.setShader(gradient);
        canvas.drawCircle(cx, cy, radius * 0.92f, fillPaint);
        // Clears the gradient from the paint once the fill is drawn.
        fillPaint.setShader(null);
        canvas.drawCircle(cx - radius * 0.25f, cy - radius * 0.34f, radius * 0.30f, highlightPaint);
        textPaint.setTextSize(radius * 0.90f);
        Paint.FontMetrics metrics = textPaint.getFontMetrics();
        // Ascent is negative and descent is positive, so subtracting their mean from cy centres
        // the glyph vertically rather than sitting it on cy.
        float baseline = cy - (metrics.ascent + metrics.descent) / 2f;
        canvas.drawText(initial, cx, baseline, textPaint);
    }

    @Override
    public void setAlpha(int alpha) {
        fillPaint.setAlpha(alpha);
        textPaint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        fillPaint.setColorFilter(colorFilter);
        textPaint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
