/*
 * Renders the custom controls offscreen with native graphics and checks colours and sizes at
 * chosen pixels. draw forces a square size through measure and layout, then paints the view into a
 * new bitmap. assertColor compares colours loosely, so anti-aliasing and gradient rounding pass. A
 * view can be drawn twice, which lets one test change it between layout and drawing.
 */
package com.calvotor.app.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** The custom controls as drawn and animated. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ViewsTest {

    private static Bitmap draw(View view, int size) {
        // Both measure specs are EXACTLY, so the view gets the same size whatever it would ask
        // for.
        view.measure(View.MeasureSpec.makeMeasureSpec(size, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(size, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, size, size);
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    private static void assertColor(String what, int expected, int actual) {
        // Each of red, green and blue must differ by less than 12; alpha is ignored. The failure
        // message carries the actual colour in hex.
        assertTrue(what + ": " + Integer.toHexString(actual), Math.abs(Color.red(expected) - Color.red(actual)) < 12
                && Math.abs(Color.green(expected) - Color.green(actual)) < 12 && Math.abs(Color.blue(expected) - Color.blue(actual)) < 12);
    }

    @Test
    public void dialGradientsAreCentredOnTheDial() {
        // The outer ring's gradient runs from the top clockwise, so its bottom is half-way (#8b4ce1);
        // the arc at the top of the WAWA dial lies past the gradient's 0.2 stop (#5a00d3).
        assertColor("outer ring bottom", 0xff8b4ce1, draw(new RotatingCircleColorView(RuntimeEnvironment.getApplication()), 300).getPixel(150, 262));
        // (150, 50) lies 100 px straight above the centre of the 300 px dial.
        assertColor("arc top", 0xff5a00d3, draw(new WAWARotatingCircleColorView(RuntimeEnvironment.getApplication()), 300).getPixel(150, 50));
    }

    @Test
    public void aPictureSetAfterLayoutIsCentreCropped() {
        EdgeRippleImageView view = new EdgeRippleImageView(RuntimeEnvironment.getApplication());
        // The first draw lays the view out at 100 px, so the bitmap below is set after layout.
        draw(view, 100);
        Bitmap picture = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.RED);
        // Columns 0–4 stay red and columns 5–9 turn blue.
        for (int x = 5; x < 10; x++) for (int y = 0; y < 10; y++) picture.setPixel(x, y, Color.BLUE);
        view.setImageBitmap(picture);
        Bitmap shown = draw(view, 100);
        assertColor("left half", Color.RED, shown.getPixel(30, 50));
        // A centre crop scales the square 10 px picture ten times into the square 100 px view, so
        // x = 30 falls in the red half and x = 70 in the blue half.
        assertColor("right half", Color.BLUE, shown.getPixel(70, 50));
    }

    @Test
    @Config(qualifiers = "xhdpi")
    public void theLoadingTextIsFourteenDpHigh() {
        LoadingView loading = new LoadingView(RuntimeEnvironment.getApplication());
        loading.setLoadingText("Loading");
        float density = RuntimeEnvironment.getApplication().getResources().getDisplayMetrics().density;
        // At xhdpi the density is 2, so 28 px is expected within 1 px; child 1 of the LoadingView
        // is the text.
        assertEquals(14 * density, ((TextView) loading.getChildAt(1)).getTextSize(), 1f);
    }
}
