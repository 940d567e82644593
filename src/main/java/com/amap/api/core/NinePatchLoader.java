/*
 * Loads an image asset as a Drawable, turning a raw nine-patch PNG with its 1-pixel guide border
 * into a NinePatchDrawable at run time. loadBitmap opens the asset and closes its stream;
 * decodeBitmap builds a chunk from the border pixels, crops the border off and stores the chunk in
 * the cropped bitmap through reflection; loadDrawable then reads the padding back from that chunk.
 * The chunk is a little-endian int array written by writeInt, patched in place by writeIntAt and
 * read by readIntAt.
 */
package com.amap.api.core;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.NinePatch;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;

class NinePatchLoader {
	private NinePatchLoader() {
	}

	/**
	 * A bitmap without a chunk becomes a plain BitmapDrawable; one that received a chunk in
	 * decodeBitmap becomes a NinePatchDrawable using the padding stored in that chunk.
	 */
	public static Drawable loadDrawable(Context context, String assetName) throws Exception {
		Bitmap bitmap = loadBitmap(context, assetName);
		byte[] chunk = bitmap.getNinePatchChunk();
		if (null == chunk) {
			BitmapDrawable bitmapDrawable = new BitmapDrawable(bitmap);
			return bitmapDrawable;
		} else {
			Rect padding = new Rect();
			readPadding(chunk, padding);
			NinePatchDrawable ninePatchDrawable = new NinePatchDrawable(context.getResources(), bitmap, chunk, padding, (String)null);
			return ninePatchDrawable;
		}
	}

	/**
	 * The stream is closed in finally, so it is released even when decoding throws.
	 */
	private static Bitmap loadBitmap(Context context, String assetName) throws Exception {
		AssetManager assets = context.getAssets();
		InputStream stream = assets.open(assetName);
		try {
			Bitmap bitmap = decodeBitmap(stream);
			return bitmap;
		} finally {
			stream.close();
		}
	}

	/**
	 * A chunk is built for every image, and only when NinePatch.isNinePatchChunk accepts it is the
	 * bitmap cropped. The crop is 2 pixels smaller on each axis, e.g. 50x30 becomes 48x28, and the
	 * source is recycled because only the copy is kept.
	 */
	private static Bitmap decodeBitmap(InputStream stream) throws Exception {
		Bitmap source = BitmapFactory.decodeStream(stream);
		byte[] chunk = buildNinePatchChunk(source);
		Bitmap result;
		if (NinePatch.isNinePatchChunk(chunk)) {
			// strip the 1px guide border and attach the chunk to the inner bitmap
			result = Bitmap.createBitmap(source, 1, 1, source.getWidth() - 2, source.getHeight() - 2);
			source.recycle();
			// Writing the private field is what lets getNinePatchChunk in loadDrawable return this
			// chunk.
			Field chunkField = result.getClass().getDeclaredField("mNinePatchChunk");
			chunkField.setAccessible(true);
			chunkField.set(result, chunk);
		} else {
			result = source;
		}

		return result;
	}

	private static void readPadding(byte[] chunk, Rect padding) {
		// Reads back the four ints at byte offsets 12, 16, 20 and 24, where fillPadding wrote
		// left, right, top and bottom padding.
		padding.left = readIntAt(chunk, 12);
		padding.right = readIntAt(chunk, 16);
		padding.top = readIntAt(chunk, 20);
		padding.bottom = readIntAt(chunk, 24);
	}

	// Builds a nine-patch chunk from the black guide pixels of the bitmap's top and left border.
	private static byte[] buildNinePatchChunk(Bitmap bitmap) throws IOException {
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		ByteArrayOutputStream stream = new ByteArrayOutputStream();

		// 32-byte header, filled in at the end
		int length;
		// Eight zero ints reserve 32 header bytes; the first four bytes and the padding ints are
		// overwritten once the counts are known.
		for(length = 0; length < 8; ++length) {
			writeInt(stream, 0);
		}

		length = width - 2;
		int[] pixels = new int[length];
		// Reads the top row from x = 1, skipping both corner pixels, so indices run over the inner
		// width.
		bitmap.getPixels(pixels, 0, width, 1, 0, length, 1);
		boolean xStartsBlack = pixels[0] == -16777216;
		boolean xEndsBlack = pixels[length - 1] == -16777216;
		int xDivCount = 0;
		int lastColor = 0;

		// A div offset is written at each color change. lastColor starts at 0, so a black first
		// pixel writes offset 0. Example: an inner row transparent, black, black, transparent,
		// transparent, transparent writes 1 and 3, giving xDivCount 2 and 3 regions.
		for(int x = 0; x < length; ++x) {
			if (lastColor != pixels[x]) {
				++xDivCount;
				writeInt(stream, x);
				lastColor = pixels[x];
			}
		}

		// A row ending black has no later change to close its last stretch, so the inner length is
		// written as its end.
		if (xEndsBlack) {
			++xDivCount;
			writeInt(stream, length);
		}

		// Regions are divs plus one, less one for each empty stretch before the first or after the
		// last div when the row starts or ends black.
		int xRegions = xDivCount + 1;
		if (xStartsBlack) {
			--xRegions;
		}

		if (xEndsBlack) {
			--xRegions;
		}

		// Same steps on the left column, read one pixel per row with stride 1.
		length = height - 2;
		pixels = new int[length];
		bitmap.getPixels(pixels, 0, 1, 0, 1, 1, length);
		boolean yStartsBlack = pixels[0] == -16777216;
		boolean yEndsBlack = pixels[length - 1] == -16777216;
		int yDivCount = 0;
		lastColor = 0;

		int y;
		for(y = 0; y < length; ++y) {
			if (lastColor != pixels[y]) {
				++yDivCount;
				writeInt(stream, y);
				lastColor = pixels[y];
			}
		}

		if (yEndsBlack) {
			++yDivCount;
			writeInt(stream, length);
		}

		// y is reused here as the region count for the vertical axis.
		y = yDivCount + 1;
		if (yStartsBlack) {
			--y;
		}

		if (yEndsBlack) {
			--y;
		}

		// One int of value 1 for every region, x regions times y regions.
		for(int i = 0; i < xRegions * y; ++i) {
			writeInt(stream, 1);
		}

		byte[] chunk = stream.toByteArray();
		// Byte 0 is set to 1 and bytes 1 to 3 hold the div and region counts, each cut to a single
		// byte.
		chunk[0] = 1;
		chunk[1] = (byte)xDivCount;
		chunk[2] = (byte)yDivCount;
		chunk[3] = (byte)(xRegions * y);
		fillPadding(bitmap, chunk);
		return chunk;
	}

	// Reads the content padding from the black guide pixels of the bitmap's bottom and right border.
	private static void fillPadding(Bitmap bitmap, byte[] chunk) {
		int width = bitmap.getWidth() - 2;
		int[] pixels = new int[width];
		bitmap.getPixels(pixels, 0, width, 1, bitmap.getHeight() - 1, width, 1);

		int x;
		for(x = 0; x < width; ++x) {
			if (-16777216 == pixels[x]) {
				writeIntAt(chunk, 12, x);
				break;
			}
		}

		for(x = width - 1; x >= 0; --x) {
			if (-16777216 == pixels[x]) {
				writeIntAt(chunk, 16, width - x - 1);
				break;
			}
		}

		int height = bitmap.getHeight() - 2;
		pixels = new int[height];
		bitmap.getPixels(pixels, 0, 1, bitmap.getWidth() - 1, 1, 1, height);

		int y;
		for(y = 0; y < height; ++y) {
			if (-16777216 == pixels[y]) {
				writeIntAt(chunk, 20, y);
				break;
			}
		}

		for(y = height - 1; y >= 0; --y) {
			if (-16777216 == pixels[y]) {
				writeIntAt(chunk, 24, height - y - 1);
				break;
			}
		}

	}

	/**
	 * Writes the int least significant byte first, matching readIntAt.
	 */
	private static void writeInt(OutputStream stream, int value) throws IOException {
		stream.write(value >> 0 & 0xFF);
		stream.write(value >> 8 & 0xFF);
		stream.write(value >> 16 & 0xFF);
		stream.write(value >> 24 & 0xFF);
	}

	private static void writeIntAt(byte[] data, int offset, int value) {
		data[offset + 0] = (byte)(value >> 0);
		data[offset + 1] = (byte)(value >> 8);
		data[offset + 2] = (byte)(value >> 16);
		data[offset + 3] = (byte)(value >> 24);
	}

	private static int readIntAt(byte[] data, int offset) {
		// Each byte is masked with 0xFF so its sign does not spread into the higher bits.
		return data[offset + 0] & 0xFF | (data[offset + 1] & 0xFF) << 8 | (data[offset + 2] & 0xFF) << 16 | (data[offset + 3] & 0xFF) << 24;
	}
}
