package com.rentavik.blackpinkallsong;

import static org.junit.Assert.assertEquals;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/**
 * J19: Glide.get applies GlideConfiguration, declared in the manifest.
 */
@RunWith(RobolectricTestRunner.class)
public class GlideTest {

	/** Glide keeps its instance across tests in one sandbox (BUILD.md pitfall 13). */
	@After
	public void dropGlide() {
		ReflectionHelpers.callStaticMethod(Glide.class, "tearDown");
	}

	@Test
	public void manifestModuleMakesGlideDecodeArgb8888() {
		ReflectionHelpers.callStaticMethod(Glide.class, "tearDown");
		Glide glide = Glide.get(RuntimeEnvironment.getApplication());
		// Without the module Glide 3 decodes to RGB_565 (DecodeFormat.DEFAULT).
		assertEquals(DecodeFormat.PREFER_ARGB_8888, ReflectionHelpers.callInstanceMethod(glide, "getDecodeFormat"));
	}
}
