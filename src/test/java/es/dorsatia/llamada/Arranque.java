/*
 * Launches the Llamada activity on a 360x640 dp xhdpi screen, optionally after logging in with the
 * usuario, pin and telefono system properties. It lets the main looper run for a while, then
 * measures and lays out the window at 720x1280 pixels. Finally it prints the texts of the shown
 * views with the current tab and user, and draws the window into a PNG.
 */
package es.dorsatia.llamada;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command of the README (not part of the test suite): launches Llamada, the manifest's
 * launcher, under Robolectric with the backend and native stand-ins, prints the texts of the
 * visible views and writes the screen to target/pantalla.png. With -Dusuario=... -Dpin=... it
 * first logs in through the app's registration screen.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Arranque {

    @Test
    public void arranca() throws Exception {
        TestHost.start();
        String usuario = System.getProperty("usuario", "");
        // Without the usuario property the screen is shown as it is for an account that is not
        // logged in.
        if (usuario.length() > 0) {
            RegistroActivityTest.login(usuario, System.getProperty("pin", ""), System.getProperty("telefono", ""));
        }
        Llamada llamada = Robolectric.buildActivity(Llamada.class).setup().get();
        // Twenty rounds of idling the main looper with a 100 ms sleep give roughly two seconds for
        // background work to post its results before the screen is read.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }

        View screen = llamada.getWindow().getDecorView();
        // 720x1280 pixels is 360x640 dp at the 2x density of xhdpi set in @Config; the explicit
        // measure and layout give the views real sizes to draw.
        screen.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        screen.layout(0, 0, 720, 1280);
        System.out.println("== Pantalla de Llamada, pestaña " + llamada.getTabHost().getCurrentTabTag()
                + ", usuario <" + CallHelper.getUser(llamada) + ">");
        printTexts(screen);

        Bitmap bitmap = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
        // Painting white first keeps areas no view draws from coming out transparent in the PNG.
        bitmap.eraseColor(Color.WHITE);
        screen.draw(new Canvas(bitmap));
        File png = new File("target/pantalla.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality value 100 is ignored.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== Imagen de la pantalla: " + png.getAbsolutePath());
    }

    /**
     * Walks the tree depth first; a view that is not shown is skipped together with its subtree,
     * since isShown is false for its descendants too.
     */
    private static void printTexts(View view) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            CharSequence hint = ((TextView) view).getHint();
            // Views with text print it; empty ones print their hint in brackets, and those with
            // neither print nothing.
            if (text.length() > 0) {
                System.out.println(text);
            } else if (hint != null) {
                System.out.println("[" + hint + "]");
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
