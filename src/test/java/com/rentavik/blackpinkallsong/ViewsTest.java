/*
 * Checks three custom views: the screen's DetachingRecyclerView releases its adapter when the
 * screen is destroyed; AspectRatioImageView sizes itself to its picture's ratio within caps taken
 * from a parent found by id; MaxTextureSizeLinearLayout writes the canvas bitmap limits into
 * BitmapLimits only when drawn on a recording canvas. The limit test saves and restores the
 * BitmapLimits statics so other tests see them unchanged.
 */
package com.rentavik.blackpinkallsong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RecordingCanvas;
import android.graphics.RenderNode;
import android.graphics.drawable.ShapeDrawable;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * J20: the custom views.
 */
@RunWith(RobolectricTestRunner.class)
public class ViewsTest {

	@Test
	public void screenListDropsItsAdapterWhenTheScreenGoes() {
		AppServices.connectAudioService();
		ActivityController<Audio348610> screen = Robolectric.buildActivity(Audio348610.class,
				new Intent(RuntimeEnvironment.getApplication(), Audio348610.class)).setup();
		shadowOf(Looper.getMainLooper()).idle();
		RecyclerView list = (RecyclerView) screen.get().findViewById(R.id.recycler);
		// The layout's list is the detaching subclass, not a plain RecyclerView.
		assertTrue(list instanceof DetachingRecyclerView);
		assertNotNull(list.getAdapter());
		// The full teardown runs before the adapter is checked.
		screen.pause().stop().destroy();
		assertNull(list.getAdapter());
	}

	/** Measures a 200x100 picture in an image of the given attributes and 10 px padding, in a 400x400 frame. */
	private static String measure(String aspect, String widthRatio, String heightRatio, int width, int height) {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// parentId names the frame's id, so the ratios scale the frame's 400 px layout size.
		AttributeSet attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.aspect, aspect)
				.addAttribute(R.attr.widthRatio, widthRatio).addAttribute(R.attr.heightRatio, heightRatio)
				.addAttribute(R.attr.parentId, "@id/recycler").build();
		AspectRatioImageView image = new AspectRatioImageView(activity, attrs);
		image.setPadding(10, 10, 10, 10);
		ShapeDrawable picture = new ShapeDrawable();
		picture.setIntrinsicWidth(200);
		picture.setIntrinsicHeight(100);
		image.setImageDrawable(picture);
		FrameLayout frame = new FrameLayout(activity);
		frame.setId(R.id.recycler);
		frame.setLayoutParams(new ViewGroup.LayoutParams(400, 400));
		frame.addView(image);
		// Exact specs of 1000 are larger than any cap, so the caps and the picture ratio set the
		// size.
		image.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
		return image.getMeasuredWidth() + "x" + image.getMeasuredHeight();
	}

	/**
	 * The picture is 2:1 (200x100), and each size includes 20 px of padding.
	 */
	@Test
	public void aspectImageKeepsThePictureRatioWithinItsBounds() {
		// Capped by the frame: 400 * 0.5 - 20 = 180 wide and 400 * 0.25 - 20 = 80 high; 160x80 fits
		assertEquals("180x100", measure("width|height", "0.5", "0.25", 1000, 1000));
		// Width only: capped at 180 + 20 wide, and the height follows, 180 / 2 + 20
		assertEquals("200x110", measure("width", "0.5", "1", 1000, 1000));
		// Height only: capped at 80 + 20 high, and the width follows, 80 * 2 + 20
		assertEquals("180x100", measure("height", "1", "0.25", 1000, 1000));
		// Height only (ratios 1, so no frame lookup): the width follows the height, 100 * 2 + 20
		assertEquals("220x120", measure("height", "1", "1", 320, 120));
	}

	@Test
	public void textureLayoutRecordsLimitsOfAHardwareCanvasOnly() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// The current limits are kept to compare after the software draw and to restore at the
		// end.
		int width = BitmapLimits.maxWidth, height = BitmapLimits.maxHeight;
		MaxTextureSizeLinearLayout layout = new MaxTextureSizeLinearLayout(activity, null);
		// A bitmap-backed canvas must leave the limits as they were.
		layout.draw(new Canvas(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888)));
		assertEquals(width + "x" + height, BitmapLimits.maxWidth + "x" + BitmapLimits.maxHeight);
		// The layout is expected to draw nothing of its own.
		assertTrue(layout.willNotDraw());

		// A width of -1 makes the next assertion prove the recording canvas's draw wrote the
		// limits, not an earlier test.
		BitmapLimits.maxWidth = -1;
		RenderNode node = new RenderNode("layout");
		RecordingCanvas canvas = node.beginRecording(10, 10);
		new MaxTextureSizeLinearLayout(activity, null).draw(canvas);
		assertEquals(canvas.getMaximumBitmapWidth() + "x" + canvas.getMaximumBitmapHeight(), BitmapLimits.maxWidth + "x" + BitmapLimits.maxHeight);
		node.endRecording();
		// The saved limits are put back for later tests.
		BitmapLimits.maxWidth = width;
		BitmapLimits.maxHeight = height;
	}
}
