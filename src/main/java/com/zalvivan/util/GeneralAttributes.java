/*
 * Holds byte constants for building printer command streams: single ASCII control bytes, fixed
 * command arrays led by ESC (0x1B), GS (0x1D) or FS (0x1C), a WPX_INSTRUCTIONS array gathering
 * most of them, and two index-matched arrays pairing menu labels with commands. Some arrays are
 * only a two-byte prefix, and the caller appends a parameter byte. For example,
 * INSTRUCTIONS_ESC_PAPER {0x1B,0x4A} plus 0x40 gives the bytes of INSTRUCTIONS_ESC_PAPER_PRINT,
 * and INSTRUCTIONS_GS_CODE_HEIGHT plus 0xA2 (162) gives the default height array. Interface fields
 * are implicitly public static final, but array contents stay writable and every user shares the
 * same instances, so callers must treat them as read-only.
 */
package com.zalvivan.util;

/**
 * 通用属性.
 *
 */
public interface GeneralAttributes {

	/**
	 * Single-byte values named after ASCII control characters, with the standard ASCII codes. They
	 * can be written on their own or used to assemble command arrays. The byte arrays below spell
	 * out their values as literals rather than referencing these names.
	 */
	public static final byte CAN = 0x18;
	public static final byte CLR = 0x0C;
	/**
	 * CR and LF are kept separately. INSTRUCTIONS_LF holds the same single byte as LF, wrapped in
	 * an array for APIs that write byte[].
	 */
	public static final byte CR = 0x0D;
	/**
	 * DLE followed by EOT forms the first two bytes of INSTRUCTIONS_GS_RETURN_STATE
	 * {0x10,0x04,0x01}. That array begins with DLE, not GS, despite its GS prefix in the name.
	 */
	public static final byte DLE = 0x10;
	public static final byte ENQ = 0x05;
	public static final byte EOT = 0x04;
	/**
	 * Lead byte of every INSTRUCTIONS_ESC_* array. In the ESC 0x21 mode arrays, each _ON array
	 * carries one bit in its third byte (B 0x08, H 0x10, W 0x20, U 0x80). All four _OFF arrays are
	 * the identical {0x1B,0x21,0x00}, so any _OFF array clears every one of those bits. Combining
	 * modes needs a separately built parameter, e.g. 0x08|0x10 = 0x18 for B plus H.
	 */
	public static final byte ESC = 0x1B;
	/**
	 * Small counts stored as bytes so they can be placed directly into command arrays without a
	 * cast. ZORE through FOUR cover 0 to 4.
	 */
	public static final byte FOUR = 4;
	/**
	 * Lead byte of the INSTRUCTIONS_FS_* arrays. The FS 0x21 mode arrays follow the same
	 * single-bit pattern as the ESC 0x21 ones (W 0x04, H 0x08, U 0x80), and their three _OFF
	 * arrays are identical.
	 */
	public static final byte FS = 0x1C;
	/**
	 * Lead byte of the INSTRUCTIONS_GS_* arrays, except INSTRUCTIONS_GS_RETURN_STATE. For
	 * character size, the third byte after {0x1D,0x21} is 0x10 for double width and 0x01 for
	 * double height. INSTRUCTIONS_GS_CHARACTER_DOUBLE_SIZE uses 0x11, which is 0x10|0x01, and 0x00
	 * restores the default.
	 */
	public static final byte GS = 0x1D;
	public static final byte HT = 0x09;
	public static final byte LF = 0x0A;
	/**
	 * OFF and ON match the trailing byte of the toggle arrays, such as INSTRUCTIONS_ESC_B_OFF
	 * ending in 0x00 and INSTRUCTIONS_ESC_B_ON ending in 0x01. They can be appended to a bare
	 * prefix to build the same commands.
	 */
	public static final byte OFF = 0;
	/**
	 * ON and ONE are both 1 and interchangeable as bytes. Keep them equal if either changes, since
	 * code may use them for the same parameter.
	 */
	public static final byte ON = 1;
	public static final byte ONE = 1;
	/**
	 * 页面高度
	 */
	public static final int PAGE_HEIHGT = 255;
	/**
	 * 页面宽度
	 */
	public static final int PAGE_WIDTH = 384;
	/**
	 * STX, TWO and THREE share nothing beyond being byte-typed constants. STX holds the ASCII
	 * code, while TWO and THREE are plain counts.
	 */
	public static final byte STX = 0x02;
	public static final byte THREE = 3;
	public static final byte TWO = 2;
	public static final byte US = 0x1F;
	/**
	 * Same value as OFF, 0. Either can terminate a toggle command with a zero parameter.
	 */
	public static final byte ZORE = 0;

	/**
	 * 行分隔符
	 */
	public static final byte[] INSTRUCTIONS_LF = new byte[] { 0x0A };
	/**
	 * 设置右侧间距
	 */
	public static final byte[] INSTRUCTIONS_ESC_RIGHT_SPACING = new byte[] { 0x1B, 0x20 };
	/**
	 * 关闭B模式
	 */
	public static final byte[] INSTRUCTIONS_ESC_MODEL_B_OFF = { 0x1B, 0x21, 0x00 };
	/**
	 * 打开B模式
	 */
	public static final byte[] INSTRUCTIONS_ESC_MODEL_B_ON = { 0x1B, 0x21, 0x08 };
	/**
	 * 关闭H模式
	 */
	public static final byte[] INSTRUCTIONS_ESC_MODEL_H_OFF = { 0x1B, 0x21, 0x00 };
	/**
	 * 打开H模式
	 */
	public static final byte[] INSTRUCTIONS_ESC_MODEL_H_ON = { 0x1B, 0x21, 0x10 };
	/**
	 * 关闭W模式
	 */
	public static final byte[] INSTRUCTIONS_ESC_MODEL_W_OFF = { 0x1B, 0x21, 0x00 };
	/**
	 * W模式
	 */
	public static final byte[] INSTRUCTIONS_ESC_MODEL_W_ON = { 0x1B, 0x21, 0x20 };
	/**
	 * 关闭U模式
	 */
	public static final byte[] INSTRUCTIONS_ESC_MODEL_U_OFF = { 0x1B, 0x21, 0x00 };
	/**
	 * 打开U模式
	 */
	public static final byte[] INSTRUCTIONS_ESC_MODEL_U_ON = { 0x1B, 0x21, (byte) 0x80 };
	/**
	 * 设置绝对打印位置
	 */
	public static final byte[] INSTRUCTIONS_ESC_ABSOLUTE_POSITION = { 0x1B, 0x24 };
	/**
	 * 8位点阵单密度
	 */
	public static final byte[] INSTRUCTIONS_ESC_MODEL_BITMAP_8_FLOAT = { 0x1B, 0x2A, 0x00 };
	/**
	 * 8位点阵双密度
	 */
	public static final byte[] INSTRUCTIONS_ESC_MODEL_BITMAP_8_DOUBLE = { 0x1B, 0x2A, 0x01 };
	/**
	 * 24位点阵单密度
	 */
	public static final byte[] INSTRUCTIONS_ESC_MODEL_BITMAP_24_FLOAT = { 0x1B, 0x2A, 0x20 };
	/**
	 * 24位点阵双密度
	 */
	public static final byte[] INSTRUCTIONS_ESC_MODEL_BITMAP_24_DOUBLE = { 0x1B, 0x2A, 0x21 };
	/**
	 * 关闭下划线
	 */
	public static final byte[] INSTRUCTIONS_ESC_U_OFF = { 0x1B, 0x2D, 0x00 };
	/**
	 * 开启一阶下划线
	 */
	public static final byte[] INSTRUCTIONS_ESC_U_ON_ONE = { 0x1B, 0x2D, 0x01 };
	/**
	 * 开启二阶下划线
	 */
	public static final byte[] INSTRUCTIONS_ESC_U_ON_TWO = { 0x1B, 0x2D, 0x02 };
	/**
	 * 设置标准间距
	 */
	public static final byte[] INSTRUCTIONS_ESC_STANDARD_SPACING = { 0x1B, 0x32 };
	/**
	 * 设置自定义间距
	 */
	public static final byte[] INSTRUCTIONS_ESC_STANDARD_SPACING_CUSTOM = { 0x1B, 0x33 };
	/**
	 * 初始化打印机
	 */
	public static final byte[] INSTRUCTIONS_ESC_INIT = { 0x1B, 0x40 };
	/**
	 * 关闭BOLD
	 */
	public static final byte[] INSTRUCTIONS_ESC_B_OFF = { 0x1B, 0x45, 0x00 };
	/**
	 * 开启BOLD
	 */
	public static final byte[] INSTRUCTIONS_ESC_B_ON = { 0x1B, 0x45, 0x01 };
	/**
	 * 关闭字符旋转
	 */
	public static final byte[] INSTRUCTIONS_ESC_ROTATION_OFF = { 0x1B, 0x56, 0x00 };
	/**
	 * 开启字符旋转
	 */
	public static final byte[] INSTRUCTIONS_ESC_ROTATION_ON = { 0x1B, 0x56, 0x01 };
	/**
	 * 进纸
	 */
	public static final byte[] INSTRUCTIONS_ESC_PAPER = { 0x1B, 0x4A };
	/**
	 * 输出缓冲区内容并进纸
	 */
	public static final byte[] INSTRUCTIONS_ESC_PAPER_PRINT = { 0x1B, 0x4A, 0x40 };
	/**
	 * 居左对齐
	 */
	public static final byte[] INSTRUCTIONS_ESC_ALIGN_LEFT = { 0x1B, 0x61, 0x00 };
	/**
	 * 居中对齐
	 */
	public static final byte[] INSTRUCTIONS_ESC_ALIGN_CENTER = { 0x1B, 0x61, 0x01 };
	/**
	 * 居右对齐
	 */
	public static final byte[] INSTRUCTIONS_ESC_ALIGN_RIGHT = { 0x1B, 0x61, 0x02 };
	/**
	 * 打印并进纸
	 */
	public static final byte[] INSTRUCTIONS_ESC_PRINT_PAPER = { 0x1B, 0x64 };
	/**
	 * 取消倒置打印
	 */
	public static final byte[] INSTRUCTIONS_ESC_REVERSE_OFF = { 0x1B, 0x7B, 0x00 };
	/**
	 * 选择倒置打印
	 */
	public static final byte[] INSTRUCTIONS_ESC_REVERSE_ON = { 0x1B, 0x7B, 0x01 };
	/**
	 * The annotation applies to INSTRUCTIONS_ESC_HALF_CUTTING, declared after the comment block.
	 * The field is still listed in WPX_INSTRUCTIONS, so deleting it would break compilation of
	 * that array.
	 */
	@Deprecated
	/**
	 * 半割纸
	 */
	public static final byte[] INSTRUCTIONS_ESC_HALF_CUTTING = { 0x1B, 0x6D };
	/**
	 * Marks INSTRUCTIONS_ESC_FILL_CUTTING as deprecated. Like the half-cut field, it remains an
	 * element of WPX_INSTRUCTIONS, and its two bytes are a prefix with no parameter appended.
	 */
	@Deprecated
	/**
	 * 全割纸
	 */
	public static final byte[] INSTRUCTIONS_ESC_FILL_CUTTING = { 0x1B, 0x69 };
	/**
	 * 退纸
	 */
	public static final byte[] INSTRUCTIONS_ESC_BACK_PAPER = { 0x1B, 0x6A };
	/**
	 * 设置相对打印位置
	 */
	public static final byte[] INSTRUCTIONS_ESC_RELATIVE_POSITION = { 0x1B, 0x5C };
	/**
	 * 纸张状态
	 */
	public static final byte[] INSTRUCTIONS_ESC_PAPER_STATU = { 0x1B, 0x76 };
	/**
	 * 开钱箱
	 */
	public static final byte[] INSTRUCTIONS_ESC_OPEN_BOX = { 0x1B, 0x70, 0x00, 0x00, 0x00 };
	/**
	 * Starts with the same 0x1B,0x70 pair as INSTRUCTIONS_ESC_OPEN_BOX but is three bytes long
	 * instead of five. A check that only looks at the first two bytes cannot tell the two apart.
	 * It is included in WPX_INSTRUCTIONS.
	 */
	public static final byte[] INSTRUCTIONS_ESC_GO_TO_MARK = { 0x1B, 0x70, 0x0C };

	/**
	 * 字符大小
	 */
	public static final byte[] INSTRUCTIONS_GS_CHARACTER_SIZE = { 0x1D, 0x21 };
	/**
	 * 恢复默认字符大小
	 */
	public static final byte[] INSTRUCTIONS_GS_CHARACTER_SIZE_DEFUALT = { 0x1D, 0x21, 0x00 };
	/**
	 * 宽加倍
	 */
	public static final byte[] INSTRUCTIONS_GS_CHARACTER_DOUBLE_W = { 0x1D, 0x21, 0x10 };
	/**
	 * 高加倍
	 */
	public static final byte[] INSTRUCTIONS_GS_CHARACTER_DOUBLE_H = { 0x1D, 0x21, 0x01 };
	/**
	 * 宽高加倍
	 */
	public static final byte[] INSTRUCTIONS_GS_CHARACTER_DOUBLE_SIZE = { 0x1D, 0x21, 0x11 };
	/**
	 * 取消黑白反显
	 */
	public static final byte[] INSTRUCTIONS_GS_MODEL_COLOR_OFF = { 0x1D, 0x70, 0x42, 0x00 };
	/**
	 * 打开黑白反显
	 */
	public static final byte[] INSTRUCTIONS_GS_MODEL_COLOR_ON = { 0x1D, 0x70, 0x42, 0x01 };
	/**
	 * 设置打印区域中文字符左边距
	 */
	public static final byte[] INSTRUCTIONS_GS_LEFT_BLANK = { 0x1D, 0x4C };
	/**
	 * 取消行删除模式
	 */
	public static final byte[] INSTRUCTIONS_GS_PRINT2LINE_DEL = { 0x1D, 0x54, 0x00 };
	/**
	 * 设置行删除模式
	 */
	public static final byte[] INSTRUCTIONS_GS_PRINT2LINE_PRINT = { 0x1D, 0x54, 0x01 };
	/**
	 * The annotation marks INSTRUCTIONS_GS_MODEL_CUTTING. That array and
	 * INSTRUCTIONS_GS_MODEL_CUTTING_PAPER differ only in the third byte, 0x00 versus 0x42.
	 */
	@Deprecated
	/**
	 * 走纸并切纸
	 */
	public static final byte[] INSTRUCTIONS_GS_MODEL_CUTTING = { 0x1D, 0x56, 0x00 };
	/**
	 * Deprecated, yet still referenced from WPX_INSTRUCTIONS, so it stays reachable through that
	 * array.
	 */
	@Deprecated
	/**
	 * 走纸并切纸
	 */
	public static final byte[] INSTRUCTIONS_GS_MODEL_CUTTING_PAPER = { 0x1D, 0x56, 0x42 };
	/**
	 * 打印宽度
	 */
	public static final byte[] INSTRUCTIONS_GS_PRINT_WIDTH = { 0x1D, 0x57 };
	/**
	 * 位图
	 */
	public static final byte[] INSTRUCTIONS_GS_PRINT_BITMAP = { 0x1D, 0x76, 0x30, 0x00 };
	/**
	 * 位图 宽2倍
	 */
	public static final byte[] INSTRUCTIONS_GS_PRINT_BITMAP_DOUBLE_WIDTH = { 0x1D, 0x76, 0x30, 0x01 };
	/**
	 * 位图 高2倍
	 */
	public static final byte[] INSTRUCTIONS_GS_PRINT_BITMAP_DOUBLE_HEIGHT = { 0x1D, 0x76, 0x30, 0x02 };
	/**
	 * 位图 高宽2倍
	 */
	public static final byte[] INSTRUCTIONS_GS_PRINT_BITMAP_FOUR_SIZE = { 0x1D, 0x76, 0x30, 0x03 };
	/**
	 * 获取状态 打印机
	 */
	public static final byte[] INSTRUCTIONS_GS_PRINTER_ID_2_PRINTER = { 0x1D, 0x49, 0x01 };
	/**
	 * 获取状态 ID标识
	 */
	public static final byte[] INSTRUCTIONS_GS_PRINTER_ID_2_ID = { 0x1D, 0x49, 0x02 };
	/**
	 * 获取状态 设备ID
	 */
	public static final byte[] INSTRUCTIONS_GS_PRINTER_ID_2_DEVICE = { 0x1D, 0x49, 0x03 };
	/**
	 * 实时状态传输
	 */
	public static final byte[] INSTRUCTIONS_GS_RETURN_STATE = { 0x10, 0x04, 0x01 };
	/**
	 * 设置条码高度
	 */
	public static final byte[] INSTRUCTIONS_GS_CODE_HEIGHT = { 0x1D, 0x68 };
	/**
	 * 默认条码高度 162
	 */
	public static final byte[] INSTRUCTIONS_GS_CODE_HEIGHT_DEFAULT = { 0x1D, 0x68, (byte) 0xA2 };
	/**
	 * 设置条码不打印字符
	 */
	public static final byte[] INSTRUCTIONS_GS_CODE_CHARACTER_LOCATION_NONE = { 0x1D, 0x48, 0x00 };
	/**
	 * 设置字符在条码上方
	 */
	public static final byte[] INSTRUCTIONS_GS_CODE_CHARACTER_LOCATION_UP = { 0x1D, 0x48, 0x01 };
	/**
	 * 设置字符在条码下方
	 */
	public static final byte[] INSTRUCTIONS_GS_CODE_CHARACTER_LOCATION_DOWN = { 0x1D, 0x48, 0x02 };
	/**
	 * 设置条码上下都有字
	 */
	public static final byte[] INSTRUCTIONS_GS_CODE_CHARACTER_LOCATION_BOTH = { 0x1D, 0x48, 0x03 };
	/**
	 * 设置条形码宽度 2
	 */
	public static final byte[] INSTRUCTIONS_GS_CODE_WIDTH_TWO = { 0x1D, 0x77, 0x02 };
	/**
	 * 设置条形码宽度 3
	 */
	public static final byte[] INSTRUCTIONS_GS_CODE_WIDTH_THREE = { 0x1D, 0x77, 0x03 };
	/**
	 * 设置条形码宽度 4
	 */
	public static final byte[] INSTRUCTIONS_GS_CODE_WIDTH_FOUR = { 0x1D, 0x77, 0x04 };
	/**
	 * 设置条形码默认宽度
	 */
	public static final byte[] INSTRUCTIONS_GS_CODE_WIDTH_DEFAULT = INSTRUCTIONS_GS_CODE_WIDTH_THREE;
	/**
	 * 条码打印
	 */
	public static final byte[] INSTRUCTIONS_GS_PRINT_CODE = { 0x1D, 0x6B, 0x04 };
	/**
	 * 取消FS：双倍宽
	 */
	public static final byte[] INSTRUCTIONS_FS_MODEL_DOUBLE_W_OFF = { 0x1C, 0x21, 0x00 };
	/**
	 * 开启FS：双倍宽
	 */
	public static final byte[] INSTRUCTIONS_FS_MODEL_DOUBLE_W_ON = { 0x1C, 0x21, 0x04 };
	/**
	 * 取消FS：双倍高
	 */
	public static final byte[] INSTRUCTIONS_FS_MODEL_DOUBLE_H_OFF = { 0x1C, 0x21, 0x00 };
	/**
	 * 开启FS：双倍高
	 */
	public static final byte[] INSTRUCTIONS_FS_MODEL_DOUBLE_H_ON = { 0x1C, 0x21, 0x08 };
	/**
	 * 取消FS：下划线
	 */
	public static final byte[] INSTRUCTIONS_FS_MODEL_U_OFF = { 0x1C, 0x21, 0x00 };
	/**
	 * 开启FS：下划线
	 */
	public static final byte[] INSTRUCTIONS_FS_MODEL_U_ON = { 0x1C, 0x21, (byte) 0x80 };
	/**
	 * 进入汉字模式
	 */
	public static final byte[] INSTRUCTIONS_FS_CHINESE_CHARACTER = { 0x1C, 0x26 };
	/**
	 * 退出汉字模式
	 */
	public static final byte[] INSTRUCTIONS_FS_UNDO_CHINESE_CHARACTER = { 0x1C, 0x2E };
	/**
	 * 取消下划线
	 */
	public static final byte[] INSTRUCTIONS_FS_U_OFF = { 0x1C, 0x2D, 0x00 };
	/**
	 * 一阶下划线
	 */
	public static final byte[] INSTRUCTIONS_FS_U_ON_ONE = { 0x1C, 0x2D, 0x01 };
	/**
	 * 二阶下划线
	 */
	public static final byte[] INSTRUCTIONS_FS_U_ON_TWO = { 0x1C, 0x2D, 0x02 };
	/**
	 * 设置汉字左右空格
	 */
	public static final byte[] INSTRUCTIONS_FS_CHARACTER_SPACING = { 0x1C, 0x53 };
	/**
	 * 取消 字符打印到原来的4倍
	 */
	public static final byte[] INSTRUCTIONS_FS_CHARACTER_FOUR_TIMES_OFF = { 0x1C, 0x57, 0x00 };
	/**
	 * 开启 字符打印到原来的4倍
	 */
	public static final byte[] INSTRUCTIONS_FS_CHARACTER_FOUR_TIMES_ON = { 0x1C, 0x57, 0x01 };
	/**
	 * 取消旋转
	 */
	public static final byte[] INSTRUCTIONS_FS_ROTATE_NONE = { 0x1C, 0x70, 0x00 };
	/**
	 * 左旋转
	 */
	public static final byte[] INSTRUCTIONS_FS_ROTATE_LEFT = { 0x1C, 0x70, 0x01 };
	/**
	 * 右旋转
	 */
	public static final byte[] INSTRUCTIONS_FS_ROTATE_RIFHT = { 0x1C, 0x70, 0x02 };
	/**
	 * 水平左旋转
	 */
	public static final byte[] INSTRUCTIONS_FS_ROTATE_LEFT_LEVLE = { 0x1C, 0x70, 0x03 };
	/**
	 * 返回打印机状态
	 */
	public static final byte[] INSTRUCTIONS_FS_RETURN_PRINTER = { 0x1C, 0x04, 0x01 };
	/**
	 * 返回脱机状态
	 */
	public static final byte[] INSTRUCTIONS_FS_RETURN_UNLINE = { 0x1C, 0x04, 0x02 };
	/**
	 * 返回打印机错误状态
	 */
	public static final byte[] INSTRUCTIONS_FS_RETURN_ERROR = { 0x1C, 0x04, 0x03 };
	/**
	 * 返回打印切纸状态
	 */
	public static final byte[] INSTRUCTIONS_FS_RETURN_PAPER = { 0x1C, 0x04, 0x04 };
	/**
	 * 切纸后重新启动
	 */
	public static final byte[] INSTRUCTIONS_FS_REQUEST_2_RESTART = { 0x1C, 0x05, 0x01 };
	/**
	 * 切纸后清空缓存
	 */
	public static final byte[] INSTRUCTIONS_FS_REQUEST_2_CLEAR = { 0x1C, 0x05, 0x02 };

	/**
	 * 指令集合
	 */
	public static final byte[][] WPX_INSTRUCTIONS = { INSTRUCTIONS_LF, INSTRUCTIONS_ESC_RIGHT_SPACING,
			INSTRUCTIONS_ESC_MODEL_B_OFF, INSTRUCTIONS_ESC_MODEL_B_ON, INSTRUCTIONS_ESC_MODEL_H_OFF,
			INSTRUCTIONS_ESC_MODEL_H_ON, INSTRUCTIONS_ESC_MODEL_W_OFF, INSTRUCTIONS_ESC_MODEL_W_ON,
			INSTRUCTIONS_ESC_MODEL_U_OFF, INSTRUCTIONS_ESC_MODEL_U_ON, INSTRUCTIONS_ESC_ABSOLUTE_POSITION,
			INSTRUCTIONS_ESC_RELATIVE_POSITION, INSTRUCTIONS_ESC_MODEL_BITMAP_8_FLOAT,
			INSTRUCTIONS_ESC_MODEL_BITMAP_8_DOUBLE, INSTRUCTIONS_ESC_MODEL_BITMAP_24_FLOAT,
			INSTRUCTIONS_ESC_MODEL_BITMAP_24_DOUBLE, INSTRUCTIONS_ESC_U_OFF, INSTRUCTIONS_ESC_U_ON_ONE,
			INSTRUCTIONS_ESC_U_ON_TWO, INSTRUCTIONS_ESC_STANDARD_SPACING, INSTRUCTIONS_ESC_STANDARD_SPACING_CUSTOM,
			INSTRUCTIONS_ESC_INIT, INSTRUCTIONS_ESC_B_OFF, INSTRUCTIONS_ESC_B_ON, INSTRUCTIONS_ESC_ROTATION_OFF,
			INSTRUCTIONS_ESC_ROTATION_ON, INSTRUCTIONS_ESC_PAPER, INSTRUCTIONS_ESC_PAPER_PRINT,
			INSTRUCTIONS_ESC_ALIGN_LEFT, INSTRUCTIONS_ESC_ALIGN_CENTER, INSTRUCTIONS_ESC_ALIGN_RIGHT,
			INSTRUCTIONS_ESC_REVERSE_OFF, INSTRUCTIONS_ESC_REVERSE_ON, INSTRUCTIONS_ESC_HALF_CUTTING,
			INSTRUCTIONS_ESC_FILL_CUTTING, INSTRUCTIONS_ESC_BACK_PAPER, INSTRUCTIONS_ESC_PAPER_STATU,
			INSTRUCTIONS_ESC_OPEN_BOX, INSTRUCTIONS_ESC_GO_TO_MARK, INSTRUCTIONS_GS_CHARACTER_SIZE,
			INSTRUCTIONS_GS_MODEL_COLOR_OFF, INSTRUCTIONS_GS_MODEL_COLOR_ON, INSTRUCTIONS_GS_LEFT_BLANK,
			INSTRUCTIONS_GS_PRINT2LINE_DEL, INSTRUCTIONS_GS_PRINT2LINE_PRINT, INSTRUCTIONS_GS_MODEL_CUTTING,
			INSTRUCTIONS_GS_MODEL_CUTTING_PAPER, INSTRUCTIONS_GS_PRINT_WIDTH, INSTRUCTIONS_GS_PRINT_BITMAP,
			INSTRUCTIONS_GS_PRINT_BITMAP_DOUBLE_WIDTH, INSTRUCTIONS_GS_PRINT_BITMAP_DOUBLE_HEIGHT,
			INSTRUCTIONS_GS_PRINT_BITMAP_FOUR_SIZE, INSTRUCTIONS_GS_PRINTER_ID_2_PRINTER,
			INSTRUCTIONS_GS_PRINTER_ID_2_ID, INSTRUCTIONS_GS_PRINTER_ID_2_DEVICE, INSTRUCTIONS_GS_RETURN_STATE,
			INSTRUCTIONS_GS_CODE_HEIGHT, INSTRUCTIONS_GS_CODE_HEIGHT_DEFAULT,
			INSTRUCTIONS_GS_CODE_CHARACTER_LOCATION_NONE, INSTRUCTIONS_GS_CODE_CHARACTER_LOCATION_UP,
			INSTRUCTIONS_GS_CODE_CHARACTER_LOCATION_DOWN, INSTRUCTIONS_GS_CODE_CHARACTER_LOCATION_BOTH,
			INSTRUCTIONS_GS_CODE_WIDTH_TWO, INSTRUCTIONS_GS_CODE_WIDTH_THREE, INSTRUCTIONS_GS_CODE_WIDTH_FOUR,
			INSTRUCTIONS_GS_CODE_WIDTH_DEFAULT, INSTRUCTIONS_GS_PRINT_CODE, INSTRUCTIONS_FS_MODEL_DOUBLE_W_OFF,
			INSTRUCTIONS_FS_MODEL_DOUBLE_W_ON, INSTRUCTIONS_FS_MODEL_DOUBLE_H_OFF, INSTRUCTIONS_FS_MODEL_DOUBLE_H_ON,
			INSTRUCTIONS_FS_MODEL_U_OFF, INSTRUCTIONS_FS_MODEL_U_ON, INSTRUCTIONS_FS_CHINESE_CHARACTER,
			INSTRUCTIONS_FS_UNDO_CHINESE_CHARACTER, INSTRUCTIONS_FS_U_OFF, INSTRUCTIONS_FS_U_ON_ONE,
			INSTRUCTIONS_FS_U_ON_TWO, INSTRUCTIONS_FS_CHARACTER_SPACING, INSTRUCTIONS_FS_CHARACTER_FOUR_TIMES_OFF,
			INSTRUCTIONS_FS_CHARACTER_FOUR_TIMES_ON, INSTRUCTIONS_FS_ROTATE_NONE, INSTRUCTIONS_FS_ROTATE_LEFT,
			INSTRUCTIONS_FS_ROTATE_RIFHT, INSTRUCTIONS_FS_ROTATE_LEFT_LEVLE, INSTRUCTIONS_FS_RETURN_PRINTER,
			INSTRUCTIONS_FS_RETURN_UNLINE, INSTRUCTIONS_FS_RETURN_ERROR, INSTRUCTIONS_FS_RETURN_PAPER,
			INSTRUCTIONS_FS_REQUEST_2_RESTART, INSTRUCTIONS_FS_REQUEST_2_CLEAR };

	/**
	 * 定位
	 */
	public static final byte[] LOCATION = { 0x1B, 0x44, 0x04, 0x00 };
	/**
	 * 默认文字颜色
	 */
	public static final byte[] ESC_FONT_COLOR_DEFAULT = { 0x1B, 0x72, 0x00 };
	/**
	 * text字体对齐方式（文字设置水平对齐方式）
	 */
	public static final byte[] FS_FONT_ALIGN = { 0x1C, 0x21, 0x01, 0x1B, 0x21, 0x01 };
	/**
	 * 指定文字靠左 （文字方式指定对齐方式）
	 */
	public static final byte[] ESC_ALIGN_LEFT = { 0x1B, 0x61, 0x00 };
	/**
	 * 指定文字靠右
	 */
	public static final byte[] ESC_ALIGN_RIGHT = { 0x1B, 0x61, 0x02 };
	/**
	 * 指定文字居中
	 */
	public static final byte[] ESC_ALIGN_CENTER = { 0x1B, 0x61, 0x01 };
	/**
	 * 取消黑体
	 */
	public static final byte[] ESC_CANCEL_BOLD = { 0x1B, 0x45, 0x00 };
	/**
	 * 设置水平制表
	 */
	public static final byte[] ESC_HORIZONTAL_CENTERS = { 0x1B, 0x44, 0x14, 0x1C, 0x00 };
	/**
	 * 取消水平制表
	 */
	public static final byte[] ESC_CANCLE_HORIZONTAL_CENTERS = { 0x1B, 0x44, 0x00 };
	/**
	 * 打印并进纸
	 */
	public static final byte[] ESC_ENTER = { 0x1B, 0x4A, 0x40 };
	/**
	 * 打印测试
	 */
	public static final byte[] PRINTE_TEST = new byte[] { 0x1D, 0x28, 0x41, 0x02, 0x00, 0x00, 0x02 };

	/**
	 * unicode 打印测试
	 */
	public static final byte[] UNICODE_TEXT = new byte[] { 0x00, 0x50, 0x00, 0x72, 0x00, 0x69, 0x00, 0x6e, 0x00, 0x74,
			0x00, 0x20, 0x00, 0x20, 0x00, 0x20, 0x00, 0x4d, 0x00, 0x65, 0x00, 0x73, 0x00, 0x73, 0x00, 0x61, 0x00, 0x67,
			0x00, 0x65 };

	/**
	 * GRAVITY_* hold the same bytes as ESC_ALIGN_* and INSTRUCTIONS_ESC_ALIGN_*, but each
	 * declaration creates its own array. An == check against one name will not match another, so
	 * use Arrays.equals to compare contents.
	 */
	public final static byte[] GRAVITY_LEFT = { 0x1B, 0x61, 0x00 };
	public final static byte[] GRAVITY_RIGHT = { 0x1B, 0x61, 0x02 };
	public final static byte[] GRAVITY_CENTER = { 0x1B, 0x61, 0x01 };
	/**
	 * SIZE_STANDARD and SIZE_SMALL differ only in the last byte, 0x00 versus 0x01. 0x4D and 0x4d
	 * are the same value, so both send the same command code.
	 */
	public final static byte[] SIZE_STANDARD = { 0x1B, 0x4D, 0x00 };
	/**
	 * Going by its bytes, this equals INSTRUCTIONS_GS_CHARACTER_SIZE_DEFUALT {0x1D,0x21,0x00}.
	 * byteCommands pairs it with the label meaning no enlargement.
	 */
	public final static byte[] SIZE_BIG = { 0x1D, 0x21, 0x00 };
	public final static byte[] SIZE_SMALL = { 0x1B, 0x4d, 0x01 };
	/**
	 * IS_BLOD has the same bytes as INSTRUCTIONS_ESC_B_ON. IS_NOT_BLOD matches
	 * INSTRUCTIONS_ESC_B_OFF and ESC_CANCEL_BOLD.
	 */
	public final static byte[] IS_BLOD = { 0x1B, 0x45, 0x01 };
	public final static byte[] IS_NOT_BLOD = { 0x1B, 0x45, 0x00 };
	/**
	 * Same two bytes as INSTRUCTIONS_ESC_INIT. It is the first entry of byteCommands, matching the
	 * reset label at items[0].
	 */
	public final static byte[] RESET = { 0x1B, 0x40 };

	/**
	 * Display labels for byteCommands, matched by index: items[i] names the bytes in
	 * byteCommands[i]. Both arrays have 21 entries, and adding, removing or reordering an entry in
	 * one without the other mislabels every later command. For example, items[4] pairs with
	 * {0x1D,0x21,0x11}.
	 */
	public static final String[] items = { "复位打印机", "标准ASCII字体", "压缩ASCII字体", "字体不放大", "宽高加倍",
			"取消加粗模式", "选择加粗模式", "取消倒置打印", "选择倒置打印", "取消黑白反显", "选择黑白反显", "取消顺时针旋转90°",
			"选择顺时针旋转90°", "靠左打印命令", "靠右打印命令", "居中打印命令", "水平定位", "取消水平定位", "进纸",
			"自检", "测试输出Unicode Pirit Message" };

	/**
	 * Commands paired with items. Several entries are inline arrays whose bytes repeat named
	 * constants: index 7 and 8 match INSTRUCTIONS_ESC_REVERSE_OFF/ON, index 18 matches ESC_ENTER,
	 * index 19 matches PRINTE_TEST, and the last matches UNICODE_TEXT. Because they are separate
	 * objects, they compare equal only by content. Each element is sent as raw bytes with no
	 * parameter added.
	 */
	public static final byte[][] byteCommands = { RESET, // 复位打印机
			SIZE_STANDARD, // 标准ASCII字体
			SIZE_SMALL, // 压缩ASCII字体
			SIZE_BIG, // 字体不放大
			new byte[] { 0x1D, 0x21, 0x11 }, // 宽高加倍
			IS_NOT_BLOD, // 取消加粗模式
			IS_BLOD, // 选择加粗模式
			new byte[] { 0x1B, 0x7B, 0x00 }, // 取消倒置打印
			new byte[] { 0x1B, 0x7B, 0x01 }, // 选择倒置打印
			new byte[] { 0x1D, 0x42, 0x00 }, // 取消黑白反显
			new byte[] { 0x1D, 0x42, 0x01 }, // 选择黑白反显
			new byte[] { 0x1B, 0x56, 0x00 }, // 取消顺时针旋转90°
			new byte[] { 0x1B, 0x56, 0x01 }, // 选择顺时针旋转90°
			GRAVITY_LEFT, // 靠左打印命令
			GRAVITY_RIGHT, // 靠右打印命令
			GRAVITY_CENTER, // 居中打印命令
			new byte[] { 0x1B, 0x44, 0x14, 0x1C, 0x00 }, // 水平定位
			new byte[] { 0x1B, 0x44, 0x00 }, // 取消水平定位
			new byte[] { 0x1B, 0x4A, 0x40 }, // 进纸
			new byte[] { 0x1D, 0x28, 0x41, 0x02, 0x00, 0x00, 0x02 }, // 自检
			new byte[] { 0x00, 0x50, 0x00, 0x72, 0x00, 0x69, 0x00, 0x6e, 0x00, 0x74, 0x00, 0x20, 0x00, 0x20, 0x00,
					0x20, 0x00, 0x4d, 0x00, 0x65, 0x00, 0x73, 0x00, 0x73, 0x00, 0x61, 0x00, 0x67, 0x00,
					0x65 } // 测试输出Unicode Pirit Message
	};

}
