/*
 * Robolectric tests check that the app's launcher screens open with the right content, that
 * AspectRatioImageView sizes itself from its image, and that Glide starts with the app's decode
 * format. The launcher test finds every launcher activity in the package and opens each one
 * through TestHost. It takes the activity's simple class name as a prefix for looking up its title
 * and track-title resources. It then compares those resources with the action bar, the recycler
 * rows and the transport bar. texts() turns a view tree into one string so that rows and the bar
 * can be compared and printed.
 */
package com.miritix.petertosh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Each screen opens from its launcher intent with its title, its rows and the transport bar; then
 * the list's view, AspectRatioImageView and the Glide module. Run alone, it prints what each
 * screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Test
    public void eachLauncherScreenShowsTitleRowsAndTransportBar() {
        TestHost host = new TestHost();
        // Restricting the intent to this package means only the app's own launcher activities are
        // counted, and exactly two must resolve.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(host.app.getPackageName());
        List<ResolveInfo> screens = host.app.getPackageManager().queryIntentActivities(launcher, 0);
        assertEquals(2, screens.size());
        for (ResolveInfo screen : screens) {
            ActivityController<? extends AppCompatActivity> controller = host.open(activityClass(screen.activityInfo.name));
            AppCompatActivity activity = controller.get();
            // The simple name is the resource prefix: for example,
            // "com.miritix.petertosh.Audio541642" gives "Audio541642", and the titles are looked
            // up as "Audio541642_track_titles".
            String name = screen.activityInfo.name.substring(screen.activityInfo.name.lastIndexOf('.') + 1);
            String[] titles = activity.getResources().getStringArray(
                    activity.getResources().getIdentifier(name + "_track_titles", "array", activity.getPackageName()));

            System.out.println("== " + activity.getSupportActionBar().getTitle());
            RecyclerView list = activity.findViewById(R.id.recycler);
            List<String> rows = new ArrayList<>();
            // Only rows the RecyclerView has actually laid out are children, so the row-count
            // assertion below needs every title to fit on the test screen.
            for (int i = 0; i < list.getChildCount(); i++) {
                rows.add(texts(list.getChildAt(i)));
                System.out.println("row " + i + ": " + rows.get(i));
            }
            // With nothing playing, the visible texts might join as the no_track text followed by
            // "0:00 0:00". A visible play button adds " [play]" and a hidden pause button adds
            // nothing.
            String bar = texts(activity.findViewById(R.id.music_controls))
                    + (activity.findViewById(R.id.play).getVisibility() == View.VISIBLE ? " [play]" : "")
                    + (activity.findViewById(R.id.pause).getVisibility() == View.VISIBLE ? " [pause]" : "");
            System.out.println("bar: " + bar);

            assertEquals(activity.getString(activity.getResources().getIdentifier(name + "_activity_title", "string",
                    activity.getPackageName())), activity.getSupportActionBar().getTitle());
            assertEquals(titles.length, rows.size());
            for (int i = 0; i < titles.length; i++) {
                assertTrue(rows.get(i), rows.get(i).contains(titles[i]));
            }
            // startsWith lets further visible texts follow the expected prefix without failing.
            assertTrue(bar, bar.startsWith(activity.getString(R.string.no_track) + " 0:00 0:00 [play]"));
            // The bar's texts and buttons take the toolbar theme's colour, which reads on the bar.
            int titleColor = ((TextView) activity.findViewById(R.id.track_title)).getCurrentTextColor();
            // An alpha of 0xff means the title colour is fully opaque.
            assertEquals(0xff, Color.alpha(titleColor));
            // The cast requires the bar's background to be a plain ColorDrawable, and the title
            // colour must differ from it.
            assertNotEquals(((ColorDrawable) activity.findViewById(R.id.music_controls).getBackground()).getColor(), titleColor);

            // Destroying each screen before the next one opens keeps the two loop passes
            // independent, and it is what the adapter check below relies on.
            controller.pause().stop().destroy();
            assertNull("the list drops its adapter once detached", list.getAdapter());
        }
    }

    @Test
    public void aspectRatioImageViewTakesItsHeightFromTheImage() {
        Context context = RuntimeEnvironment.getApplication();
        AspectRatioImageView view = new AspectRatioImageView(context,
                Robolectric.buildAttributeSet().addAttribute(R.attr.fitEdges, "width").build());
        view.setImageDrawable(new BitmapDrawable(context.getResources(), Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888)));
        // The width is fixed at 400 and the height is left unspecified, so the view picks its own
        // height.
        view.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        assertEquals(400, view.getMeasuredWidth());
        // The bitmap is 200 by 100, so the expected height is 400 × 100 / 200 = 200.
        assertEquals(view.getMeasuredWidth() * 100 / 200, view.getMeasuredHeight());
    }

    @Test
    public void glideStartsWithTheModuleFromTheManifest() throws Exception {
        Glide glide = Glide.get(RuntimeEnvironment.getApplication());
        // getDecodeFormat is not public, so it is reached by reflection and made accessible before
        // it is invoked.
        Method decodeFormat = Glide.class.getDeclaredMethod("getDecodeFormat");
        decodeFormat.setAccessible(true);
        assertEquals(DecodeFormat.PREFER_ARGB_8888, decodeFormat.invoke(glide));
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends AppCompatActivity> activityClass(String name) {
        try {
            // The cast is unchecked. A class that is not an activity would fail later, when
            // TestHost opens it.
            return (Class<? extends AppCompatActivity>) Class.forName(name);
        } catch (ClassNotFoundException e) {
            // A launcher entry whose class cannot be loaded becomes a test failure instead of a
            // checked exception.
            throw new AssertionError(e);
        }
    }

    /** The texts a view shows, in layout order, joined by spaces. */
    private static String texts(View view) {
        // A hidden view contributes nothing, and neither does its whole subtree, because children
        // are never visited.
        if (view.getVisibility() != View.VISIBLE) {
            return "";
        }
        if (view instanceof TextView) {
            return ((TextView) view).getText().toString();
        }
        StringBuilder text = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                String child = texts(((ViewGroup) view).getChildAt(i));
                if (child.length() > 0) {
                    // A space goes only between non-empty parts, so children "A", "" and "B" give
                    // "A B".
                    text.append(text.length() > 0 ? " " : "").append(child);
                }
            }
        }
        return text.toString();
    }
}
