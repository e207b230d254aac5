/*
 * Launches the app's launcher activity as Android would and reports what it shows. The launch
 * intent comes from the package manager, and its class is built and set up under Robolectric.
 * Every visible non-empty text is then printed and the whole window is drawn into a PNG file. It
 * has no assertions and serves as a runnable demo.
 */
package com.ellelor.funnyringtonesbabysound;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * Starts the app as Android would: launches the manifest's launcher activity, prints the texts on the
 * screen and writes a picture of it to target/start.png. Run it with: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp
{
    @Test
    public void start() throws Exception
    {
        AppHost host = new AppHost();
        // The class is taken from the manifest's launcher entry through the package manager
        // instead of being named in code.
        Intent launch = host.app.getPackageManager().getLaunchIntentForPackage(host.app.getPackageName());
        Activity activity = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
        host.run();
        View screen = activity.getWindow().getDecorView();
        printTexts(screen);
        // The decor view has its size from setup's layout pass, and createBitmap throws if either
        // side is zero; the NATIVE graphics mode on the class is what makes draw produce real
        // pixels.
        Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(picture));
        // The path is relative to the working directory, and the target directory must already
        // exist or FileOutputStream throws.
        try (OutputStream out = new FileOutputStream("target/start.png"))
        {
            // The quality of 100 is ignored for PNG, which is lossless.
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture of the screen: target/start.png");
    }

    /**
     * Walks the view tree depth first and prints texts in child order; a view that is invisible or
     * gone hides its whole subtree.
     */
    private static void printTexts(View view)
    {
        if (view.getVisibility() != View.VISIBLE)
        {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
        {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup)
        {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
            {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
