/*
 * Drives the app's launch under Robolectric. It builds the splash activity, then runs the main
 * looper until the splash starts another activity. It then builds the main activity from that same
 * intent. For each screen it prints the visible texts in layout order and renders the whole window
 * into a screen-sized bitmap written as PNG.
 */
package com.lantavan.lantavan;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lantavan.lantavan.view.MainActivity;
import com.lantavan.lantavan.view.SplashScreenActivity;

import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

/**
 * The README's start command (not part of the test run): starts the app as a fresh install,
 * follows the splash screen to the main screen, prints what each shows and saves a PNG of each under target/.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchApp extends AppTestCase {

    @Test
    public void launch() throws Exception {
        // setup() runs create, start and resume and makes the window visible, so the splash
        // screen's own start logic runs here.
        Activity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        show(splash, "splash");

        // A one-slot array lets the lambda store the intent it finds, because captured locals must
        // be effectively final.
        final Intent[] next = new Intent[1];
        // getNextStartedActivity removes the intent it returns, so the first non-null result is
        // kept in the slot. idleUntil's return value is ignored and the slot is checked instead.
        idleUntil(() -> (next[0] = shadowOf(splash).getNextStartedActivity()) != null);
        if (next[0] == null) {
            System.out.println("The splash screen opened no other screen.");
            return;
        }
        // Building from the captured intent gives the main activity the extras the splash screen
        // sent.
        Activity main = Robolectric.buildActivity(MainActivity.class, next[0]).setup().get();
        show(main, "main");
    }

    private static void show(Activity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        System.out.println("== " + activity.getClass().getSimpleName() + " shows:");
        print(root);

        // Uses the emulated display size. Measuring with EXACTLY and then calling layout must come
        // before draw, or the decor view can be zero-sized and the image empty.
        int width = root.getResources().getDisplayMetrics().widthPixels;
        int height = root.getResources().getDisplayMetrics().heightPixels;
        root.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, width, height);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // One fixed file name per screen, so each run overwrites the previous images.
        String file = "target/screen-" + name + ".png";
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== saved " + file);
    }

    private static void print(View view) {
        // A view that is INVISIBLE or GONE is skipped along with all of its children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView textView = (TextView) view;
            // Empty text falls back to the hint, so blank input fields still show their prompt. If
            // both are empty nothing is printed. Buttons are TextViews, so their labels print too.
            CharSequence text = textView.getText().length() > 0 ? textView.getText() : textView.getHint();
            if (text != null && text.length() > 0) {
                System.out.println("  " + text);
            }
        }
        // Depth-first in child order, so the output follows the layout tree.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
