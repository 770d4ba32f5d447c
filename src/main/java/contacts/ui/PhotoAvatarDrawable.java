/*
 * Draws a bitmap cropped to a circle with a drop shadow, a white border and a highlight spot. When
 * the bitmap is unusable it draws a LetterAvatarDrawable for the stored name instead. The shader
 * matrix is recomputed on each draw so that the photo is centre-cropped to the current bounds.
 */
package contacts.ui;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

public final class PhotoAvatarDrawable extends Drawable {
    public final Bitmap photo;
    public final String fallbackName;
    public final BitmapShader shader;
    public final Matrix shaderMatrix = new Matrix();
    public final Paint bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint shadowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint highlightPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public PhotoAvatarDrawable(Bitmap photo, String fallbackName) {
        this.photo = photo;
        this.fallbackName = fallbackName;
        // No shader for a null bitmap: draw then takes the letter fallback.
        shader = photo == null ? null : new BitmapShader(photo, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        bitmapPaint.setShader(shader);
        shadowPaint.setColor(Color.argb(42, 15, 23, 42));
        borderPaint.setColor(Color.WHITE);
        borderPaint.setStyle(Paint.Style.STROKE);
        highlightPaint.setColor(Color.argb(70, 255, 255, 255));
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        // A recycled or zero-sized bitmap also falls back to the letter avatar, and a new letter
        // drawable is made on each such draw.
        if (photo == null || photo.isRecycled() || photo.getWidth() == 0 || photo.getHeight() == 0) {
            LetterAvatarDrawable fallback = new LetterAvatarDrawable(fallbackName);
            fallback.setBounds(bounds);
            fallback.draw(canvas);
            return;
        }

        float cx = bounds.centerX();
        float cy = bounds.centerY();
        // At 44% of the shorter side the circle leaves a margin for the shadow, which is offset
        // downward.
        float radius = Math.min(bounds.width(), bounds.height()) * 0.44f;
        canvas.drawCircle(cx, cy + radius * 0.07f, radius, shadowPaint);

        float diameter = radius * 2f;
        // Taking the larger scale makes the photo's shorter side fill the diameter. For example, a
        // diameter of 88 and a 200x100 photo give max(0.44, 0.88) = 0.88, so the photo becomes
        // 176x88, placed at cx-88 and cy-44, and the extra width falls outside the circle.
        float scale = Math.max(diameter / photo.getWidth(), diameter / photo.getHeight());
        float left = cx - (photo.getWidth() * scale) / 2f;
        float top = cy - (photo.getHeight() * scale) / 2f;
        shaderMatrix.reset();
        shaderMatrix.setScale(scale, scale);
        // postTranslate applies after the scale, so left and top are in the scaled, on-screen
        // coordinates.
        shaderMatrix.postTranslate(left, top);
        shader.setLocalMatrix(shaderMatrix);
        canvas.drawCircle(cx, cy, radius, bitmapPaint);

        borderPaint.setStrokeWidth(Math.max(3f, radius * 0.055f));
        // Insetting by half the stroke keeps the whole border inside the photo circle; the stroke
        // is at least 3 pixels wide.
        canvas.drawCircle(cx, cy, radius - borderPaint.getStrokeWidth() / 2f, borderPaint);
        canvas.drawCircle(cx - radius * 0.28f, cy - radius * 0.33f, radius * 0.25f, highlightPaint);
    }

    @Override
    public void setAlpha(int alpha) {
        bitmapPaint.setAlpha(alpha);
        // Shadow and highlight keep their own translucency, scaled by the given alpha.
        shadowPaint.setAlpha(42 * alpha / 255);
        borderPaint.setAlpha(alpha);
        highlightPaint.setAlpha(70 * alpha / 255);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        // Only the photo paint takes the filter; the shadow, border and highlight keep their
        // colours.
        bitmapPaint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
