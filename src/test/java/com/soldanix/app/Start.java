package com.soldanix.app;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.soldanix.app.activities.Login;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start (README): runs the server stand-in, opens the launcher activity as a phone would and
 * saves a PNG of its screen. Not a test; run it with mvn -B test -Dtest=Start.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start extends AppTest {
    @Test
    public void start() throws Exception {
        Login login = Robolectric.buildActivity(Login.class).setup().visible().get();
        waitFor(() -> true);
        View screen = login.getWindow().getDecorView().getRootView();
        Bitmap bmp = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bmp));
        File png = new File("target/start.png").getAbsoluteFile();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen of " + login.getClass().getSimpleName() + " saved to " + png);
    }
}
