/*
 * Groups configuration property keys and cache names under Property and default numbers under
 * Default; the private constructors stop any of the three classes from being instantiated.
 */
package com.jaldeza.context.image;

public final class ImageConstants {

	private ImageConstants() {

	}

	public final class Property {

		public static final String IMAGE_IO_USE_TEMP_FILE_CACHE = "image.io.useTempFileCache";

		public static final String SOURCE_IMAGE_URI_META_NAME = "sourceImageUri";

		public static final String CACHE_IMAGE_CHECK_PERIOD = "cache.image.checkPeriod";
		public static final String CACHE_IMAGE_RECHECK_SOURCE =  "cache.image.recheckSource";

		/**
		 * These two names are used to look up the transformer cache and the timestamp cache in the
		 * image cache manager.
		 */
		public static final String IMAGE_TRANSFORMER_CACHE_NAME = "com.jaldeza.context.image.api.ImageTransformer";
		public static final String IMAGE_UPDATE_TIME_STAMP_CACHE_NAME = "com.jaldeza.context.image.ImageUpdateTimeStamp";

		private Property() {
		}
	}

	public final class Default {

		public static final float PROGRESSIVE_DOWNSCALE = 1.5f;

		private Default() {
		}
	}
}
