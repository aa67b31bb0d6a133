package com.melvotix.lagu.judika.lengkap;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Starts the app with Robolectric as its host (`mvn -B test -Dtest=StartApp`): builds the
 * launcher activity, runs the services that it starts and binds, waits until the playlist shows,
 * prints the track titles shown and writes a screenshot to target/screenshot.png. Surefire's
 * default pattern skips this class, so `mvn -B test` does not run it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws IOException {
        final AppHost host = new AppHost();
        host.bindCache();
        final Audioplayer_1584924207_7f8ec495d7 activity =
                Robolectric.buildActivity(Audioplayer_1584924207_7f8ec495d7.class).setup().get();
        final View root = activity.getWindow().getDecorView();
        host.waitFor(() -> {
            // RecyclerView creates its rows only during layout, so each poll measures and lays out
            // the whole window at a fixed 480x800 before checking for rows.
            root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, 480, 800);
            return findList(root) != null && findList(root).getChildCount() > 0;
        });
        System.out.println("Screen: " + activity.getTitle());
        final RecyclerView list = findList(root);
        for (int i = 0; i < list.getChildCount(); i++) {
            // Each row is assumed to be a TextView; any other row view throws ClassCastException.
            // Newlines become spaces so each title prints on one line.
            System.out.println("Track: " + ((TextView) list.getChildAt(i)).getText().toString().replace('\n', ' '));
        }
        // Same 480x800 size as the layout above, so the drawing fills the bitmap exactly.
        final Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // Throws if the target directory does not exist.
        try (FileOutputStream out = new FileOutputStream("target/screenshot.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/screenshot.png");
    }

    /**
     * Depth-first search that returns the first RecyclerView found, or null if there is none.
     */
    private static RecyclerView findList(View view) {
        if (view instanceof RecyclerView) {
            return (RecyclerView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                final RecyclerView found = findList(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
