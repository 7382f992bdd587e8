/*
 * Sends printer formatting commands by passing fixed byte arrays from GeneralAttributes to
 * WPXMain.printCommand, one command per setting. Each setting therefore only reaches the printer
 * in classic mode while a device is connected, and it affects the data printed after it.
 */
package com.zalvivan;

import com.zalvivan.util.GeneralAttributes;
import com.zalvivan.util.WPXUtils;

public class WPXPrinterSetting {
	public static final String TAG = WPXPrinterSetting.class.getSimpleName();

	/**
	 * Holds an eagerly created instance; the setting methods themselves are static and do not use
	 * it.
	 */
	public static final class Bean {
		private static WPXPrinterSetting setting = new WPXPrinterSetting();

		public static synchronized WPXPrinterSetting getInstance() {
			return setting;
		}
	}// END Bean

	/**
	 * Initialization printer
	 */
	public static void setttingInit() {
		// Sends the printer's initialization command.
		WPXMain.printCommand(GeneralAttributes.INSTRUCTIONS_ESC_INIT);
	}

	/**
	 * bold printing font
	 * 
	 * @param isBold
	 */
	public static void setttingBold(boolean isBold) {
		WPXMain.printCommand(isBold ? GeneralAttributes.INSTRUCTIONS_ESC_B_ON
				: GeneralAttributes.INSTRUCTIONS_ESC_B_OFF);
	}

	/**
	 * Width doubled printing font
	 * 
	 * @param isWider
	 */
	public static void setttingDoubleWidth(boolean isWider) {
		WPXMain.printCommand(isWider ? GeneralAttributes.INSTRUCTIONS_FS_MODEL_DOUBLE_W_ON
				: GeneralAttributes.INSTRUCTIONS_FS_MODEL_DOUBLE_W_OFF);
	}

	/**
	 * Double height printing font
	 * 
	 * @param isHigher
	 */
	public static void setttingDoubleHeight(boolean isHigher) {
		WPXMain.printCommand(isHigher ? GeneralAttributes.INSTRUCTIONS_FS_MODEL_DOUBLE_H_ON
				: GeneralAttributes.INSTRUCTIONS_FS_MODEL_DOUBLE_H_OFF);
	}

	/**
	 * Printing font doubled
	 * 
	 * @param isLarger
	 */
	public static void setttingDoubleSize(boolean isLarger) {
		// Sends two separate commands, width first and then height, so each is checked for a
		// connection on its own.
		setttingDoubleWidth(isLarger);
		setttingDoubleHeight(isLarger);
	}

	/**
	 * underline
	 * 
	 * @param isUnderline
	 */
	public static void setttingUnderline(boolean isUnderline) {
		WPXMain.printCommand(isUnderline ? GeneralAttributes.INSTRUCTIONS_ESC_U_ON_ONE
				: GeneralAttributes.INSTRUCTIONS_ESC_U_OFF);
	}

	/**
	 * Underlined width
	 * 
	 * @param broad
	 */
	public static void setttingUnderlineBroad(int broad) {
		// Only 0, 1 and 2 are handled; any other value sends nothing and leaves the underline
		// unchanged.
		if (broad == 0) {
			WPXMain.printCommand(GeneralAttributes.INSTRUCTIONS_ESC_U_OFF);
		} else if (broad == 1) {
			WPXMain.printCommand(GeneralAttributes.INSTRUCTIONS_ESC_U_ON_ONE);
		} else if (broad == 2) {
			WPXMain.printCommand(GeneralAttributes.INSTRUCTIONS_ESC_U_ON_TWO);
		}
	}

	/**
	 * Spacing between text is set to space
	 * 
	 * @param position
	 */
	public static void setttingSpacing(int position) {
		// 0 selects the standard spacing command; any other value has a suffix appended to the
		// standard spacing command.
		if (position == 0) {
			WPXMain.printCommand(GeneralAttributes.INSTRUCTIONS_ESC_STANDARD_SPACING);
		} else {
			// The cast keeps only the low 8 bits, so 300 becomes 44 and -1 becomes byte 0xFF.
			WPXMain.printCommand(WPXUtils.addSuffix2StandardSpacing((byte) position));
		}
	}

	/**
	 * Line left alignment
	 */
	public static void setttingAlignLeft() {
		WPXMain.printCommand(GeneralAttributes.INSTRUCTIONS_ESC_ALIGN_LEFT);
	}

	/**
	 * Line center alignment
	 */
	public static void setttingAlignCenter() {
		WPXMain.printCommand(GeneralAttributes.INSTRUCTIONS_ESC_ALIGN_CENTER);
	}

	/**
	 * Line right alignment
	 */
	public static void setttingAlignRight() {
		WPXMain.printCommand(GeneralAttributes.INSTRUCTIONS_ESC_ALIGN_RIGHT);
	}

}
