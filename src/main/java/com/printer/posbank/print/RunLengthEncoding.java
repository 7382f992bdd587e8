/*
 * Run-length encodes packed one-bit image rows into printer commands, cutting the image into bands
 * of up to 600 rows first and 300 rows after. For each band, encode writes a header, then the
 * output of compress, then a closing command. The header holds the width in dots and the band
 * height, each as a low/high byte pair. compress reads one band and returns its length, which
 * moves encode's input offset forward.
 */
package com.printer.posbank.print;

import android.util.Log;

import com.printer.posbank.Printer;

import java.nio.ByteBuffer;
import java.util.Arrays;

public class RunLengthEncoding {

	private static final String TAG = RunLengthEncoding.class.getSimpleName();
	private static byte[] RLE_COMMAND1 = new byte[] { (byte) 0x08, (byte) 0x43,
			(byte) 0x52, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0 };
	private static byte[] RLE_COMMAND3 = new byte[] { (byte) 0x08, (byte) 0x43,
			(byte) 0x52, (byte) 0xFF, (byte) 0 };
	private static int HEIGHT_OFFSET = 600;
	private static int CAPACITY = 384 * 448;

	public static byte[] encode(byte[] in, int width, int height) {

		int number = 0;
		int numberOfRows = HEIGHT_OFFSET;
		boolean firstTime = true;
		int start = 0;
		ByteBuffer buffer = ByteBuffer.allocate(CAPACITY);
		// Bytes per row, rounded up: width 577 gives 72 + 1 = 73, and the header then reports 584
		// dots.
		int lineSize = (width % 8 == 0) ? width / 8 : width / 8 + 1;

		while (height > 0) {
			if (height > numberOfRows) {
				buffer.put(RLE_COMMAND1);
				buffer.put((byte) ((lineSize * 8) % 256));
				buffer.put((byte) ((lineSize * 8) / 256));
				buffer.put((byte) (numberOfRows % 256));
				buffer.put((byte) (numberOfRows / 256));
				// number is the absolute end of this band in the input; getCodeCount stops there,
				// so a run never crosses into the next band.
				number += lineSize * numberOfRows;
				if (Printer.D)
					Log.d(TAG, "compress(" + in + ", " + buffer.position()
							+ ", " + lineSize * numberOfRows + ", " + start
							+ ", " + number + ")");
				start += compress(in, buffer, lineSize * numberOfRows, start,
						number);
				buffer.put(RLE_COMMAND3);
				height -= numberOfRows;
				// Example: height 1000 gives bands of 600, 300 and 100 rows.
				if (firstTime) {
					firstTime = false;
					numberOfRows = 300;
				}
			} else {
				buffer.put(RLE_COMMAND1);
				buffer.put((byte) ((lineSize * 8) % 256));
				buffer.put((byte) ((lineSize * 8) / 256));
				buffer.put((byte) (height % 256));
				buffer.put((byte) (height / 256));
				number += lineSize * height;
				start += compress(in, buffer, lineSize * height, start, number);
				buffer.put(RLE_COMMAND3);
				height = 0;
			}
		}
		byte[] temp = Arrays.copyOfRange(buffer.array(), 0, buffer.position());
		if (Printer.D)
			Log.i(TAG, "New array lenght: " + temp.length);
		return temp;
	}

	private static int compress(byte[] array, ByteBuffer buffer, int offset,
			int in_off, int out_off) {

		int i = 0;
		for (i = 0; i < offset; i++) {
			// A run of 0x00 or 0xFF becomes the byte followed by a count, and any other byte is
			// copied as it is, so each 0x00 or 0xFF in the output is followed by a count.
			if (array[i + in_off] == 0) {
				int count = getCodeCount(array, (byte) 0, i + in_off,
						out_off);
				buffer.put((byte) 0);
				buffer.put((byte) count);
				i += count - 1;
			} else if ((255 & array[i + in_off]) == 0xFF) {
				int count = getCodeCount(array, (byte) 0xff, i + in_off,
						out_off);
				buffer.put((byte) 0xFF);
				buffer.put((byte) count);
				i += count - 1;
			} else {
				buffer.put(array[i + in_off]);
			}
		}
		return i;
	}

	private static int getCodeCount(byte[] array, byte code, int in_off,
			int out_off) {
		int i = in_off;
		int c = 0;

		while (i < out_off && code == array[i]) {
			c++;
			i++;
			// Caps a run at 255 so its count fits in one unsigned byte; a longer run becomes
			// several pairs.
			if (c == 0xFF) {
				break;
			}
		}

		return c;
	}
}
