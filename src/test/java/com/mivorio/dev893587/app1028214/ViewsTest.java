/*
 * Checks how AspectRatioImageView measures a 600 × 400 drawable, a 3:2 ratio, under its adjust,
 * parentId and widthRatio attributes. It also checks that DetachingRecyclerView loses its adapter
 * once removed from the window, and that Glide's ManifestParser lists GlideConfiguration.
 * imageView() builds the attributes the way inflation would pass them. exactly() makes the EXACTLY
 * specs that each expected size is traced from.
 */
package com.mivorio.dev893587.app1028214;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ShapeDrawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.bumptech.glide.module.GlideModule;
import com.bumptech.glide.module.ManifestParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ViewsTest {
    private final Context context = RuntimeEnvironment.getApplication();

    private AspectRatioImageView imageView(String adjust, String parentId, String widthRatio) {
        // parentId and widthRatio are added only together, so a view given no parent id has no cap
        // at all.
        Robolectric.AttributeSetBuilder attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.adjust, adjust);
        if (parentId != null) {
            attrs.addAttribute(R.attr.parentId, parentId).addAttribute(R.attr.widthRatio, widthRatio);
        }
        AspectRatioImageView view = new AspectRatioImageView(context, attrs.build());
        ShapeDrawable drawable = new ShapeDrawable();
        // The 600 × 400 intrinsic size is the ratio every expected size below is derived from.
        drawable.setIntrinsicWidth(600);
        drawable.setIntrinsicHeight(400);
        view.setImageDrawable(drawable);
        return view;
    }

    private static int exactly(int size) {
        return View.MeasureSpec.makeMeasureSpec(size, View.MeasureSpec.EXACTLY);
    }

    @Test
    public void aspectRatioImageViewKeepsTheDrawablesRatioWithinTheParentCap() {
        AspectRatioImageView both = imageView("width|height", null, null);
        // Both sides may adjust: 300 wide gives 300 × 400 / 600 = 200 high.
        both.measure(exactly(300), exactly(300));
        assertEquals(300, both.getMeasuredWidth());
        assertEquals(200, both.getMeasuredHeight());

        // In a scrolling container: no height is given.
        both.measure(exactly(300), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        assertEquals(300, both.getMeasuredWidth());
        assertEquals(200, both.getMeasuredHeight());

        AspectRatioImageView height = imageView("height", null, null);
        // Only the height is fixed: 200 × 600 / 400 = 300 wide.
        height.measure(exactly(1000), exactly(200));
        assertEquals(300, height.getMeasuredWidth());

        FrameLayout parent = new FrameLayout(context);
        parent.setId(android.R.id.content);
        AspectRatioImageView capped = imageView("width|height", "@android:id/content", "0.5");
        parent.addView(capped, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // The parent is never measured, so its 400 × 1000 is only in its layout params.
        parent.setLayoutParams(new ViewGroup.LayoutParams(400, 1000));
        // The cap is 0.5 of the parent's 400, giving 200 wide and 200 × 400 / 600 ≈ 133 high.
        capped.measure(exactly(1000), exactly(1000));
        assertEquals(200, capped.getMeasuredWidth());
        assertEquals(133, capped.getMeasuredHeight());

        // On a screen, with no ancestor of that id: the cap is left out.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AspectRatioImageView uncapped = imageView("width|height", "@android:id/list", "0.5");
        activity.setContentView(uncapped);
        uncapped.measure(exactly(300), exactly(300));
        // No ancestor has the id android:id/list, so the full 300 is kept.
        assertEquals(300, uncapped.getMeasuredWidth());
    }

    @Test
    public void detachingRecyclerViewDropsItsAdapterWhenItLeavesTheWindow() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout root = new FrameLayout(activity);
        activity.setContentView(root);
        DetachingRecyclerView list = new DetachingRecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        list.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                return new RecyclerView.ViewHolder(new View(parent.getContext())) { };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            }

            @Override
            public int getItemCount() {
                return 1;
            }
        });
        root.addView(list);
        // While attached, the list keeps the adapter it was given.
        assertNotNull(list.getAdapter());

        root.removeView(list);

        // Removing the list from the window is enough for it to drop the adapter.
        assertNull(list.getAdapter());
    }

    @Test
    public void glideFindsTheConfigurationInTheManifest() {
        boolean found = false;
        for (GlideModule module : new ManifestParser(context).parse()) {
            // |= keeps the scan going over every module, so the class is found wherever it is
            // listed.
            found |= module instanceof GlideConfiguration;
        }
        assertTrue(found);
    }
}
