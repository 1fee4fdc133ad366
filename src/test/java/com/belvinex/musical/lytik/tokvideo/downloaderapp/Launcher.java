package com.belvinex.musical.lytik.tokvideo.downloaderapp;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.belvinex.musical.lytik.tokvideo.downloaderapp.tiktokactivity.TiktokSplashScreen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * Starts the app on its host, Robolectric: mvn -q test -Dtest=Launcher. Not a test: the test
 * command never runs it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {
    @Test
    public void launch() throws Exception {
        RoboSupport.startServer();
        // always the manifest's launcher activity, so every start goes through the authorization check
        Class<? extends Activity> type = TiktokSplashScreen.class;
        Activity activity = Robolectric.buildActivity(type).setup().get();
        // about 3 s of looper time for the splash's animations, and real time for network answers
        for (int i = 0; i < 40; i++) {
            RoboSupport.settle(50);
            org.robolectric.shadows.ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
        }
        RoboSupport.settle(1000);
        View root = activity.getWindow().getDecorView();
        System.out.println("== " + type.getSimpleName() + " ==\n" + RoboSupport.texts(root));
        Dialog dialog = RoboSupport.dialog();
        View dialogRoot = dialog == null ? null : dialog.getWindow().getDecorView();
        if (dialogRoot != null) System.out.println("== dialog ==\n" + RoboSupport.texts(dialogRoot));
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        root.draw(canvas);
        if (dialogRoot != null) {
            canvas.translate((root.getWidth() - dialogRoot.getWidth()) / 2f, (root.getHeight() - dialogRoot.getHeight()) / 2f);
            dialogRoot.draw(canvas);
        }
        try (FileOutputStream out = new FileOutputStream("target/launch-" + type.getSimpleName() + ".png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: target/launch-" + type.getSimpleName() + ".png");
    }
}
