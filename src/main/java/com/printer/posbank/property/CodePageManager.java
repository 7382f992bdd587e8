/*
 * Maps printer code-page numbers to text encoders and to the printer commands that select them,
 * and maps memory-switch byte patterns back to readable names. getBytes encodes a string with the
 * charset class for a listed single-byte page, and otherwise picks a multibyte encoding from the
 * locale's language. getCodePageCommand returns the matching selection command, so callers pass
 * the same number to both to keep the printer and the bytes in step. Each lookup table and its
 * name array are parallel: the row index of a matching pattern is the index of its name.
 */
package com.printer.posbank.property;

import android.util.Log;

import com.printer.posbank.Printer;
import com.printer.posbank.posbank.charset.Cp437;
import com.printer.posbank.posbank.charset.Cp737;
import com.printer.posbank.posbank.charset.Cp775;
import com.printer.posbank.posbank.charset.Cp850;
import com.printer.posbank.posbank.charset.Cp852;
import com.printer.posbank.posbank.charset.Cp855;
import com.printer.posbank.posbank.charset.Cp857;
import com.printer.posbank.posbank.charset.Cp858;
import com.printer.posbank.posbank.charset.Cp860;
import com.printer.posbank.posbank.charset.Cp862;
import com.printer.posbank.posbank.charset.Cp863;
import com.printer.posbank.posbank.charset.Cp864;
import com.printer.posbank.posbank.charset.Cp865;
import com.printer.posbank.posbank.charset.Cp866;
import com.printer.posbank.posbank.charset.Cp928;
import com.printer.posbank.posbank.charset.Farsi;
import com.printer.posbank.posbank.charset.Katakana;
import com.printer.posbank.posbank.charset.KhmerCambodia;
import com.printer.posbank.posbank.charset.Tcvn3;
import com.printer.posbank.posbank.charset.Thai11;
import com.printer.posbank.posbank.charset.Thai14;
import com.printer.posbank.posbank.charset.Thai16;
import com.printer.posbank.posbank.charset.Thai18;
import com.printer.posbank.posbank.charset.Thai42;
import com.printer.posbank.posbank.charset.Windows1250;
import com.printer.posbank.posbank.charset.Windows1251;
import com.printer.posbank.posbank.charset.Windows1252;
import com.printer.posbank.posbank.charset.Windows1253;
import com.printer.posbank.posbank.charset.Windows1254;
import com.printer.posbank.posbank.charset.Windows1255;
import com.printer.posbank.posbank.charset.Windows1256;
import com.printer.posbank.posbank.charset.Windows1257;
import com.printer.posbank.posbank.charset.Windows1258;
import com.printer.posbank.utility.Command;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.Locale;

public final class CodePageManager {
	
	private static final String TAG = CodePageManager.class.getSimpleName();
	/**
	 * Read once when the class loads; every log call below is guarded by it.
	 */
	private static final boolean logEnabled = Printer.D;
	
	/**
	 * Double-byte font codes for getCodePageCommand with doubleByte set; getBytes has no case for
	 * them, so they fall to its locale branch.
	 */
	public static final byte DOUBLE_BYTE_FONT_KOREAN = (byte) 124;	
	public static final byte DOUBLE_BYTE_FONT_CHINESE_BIG5 = (byte) 125;
	public static final byte DOUBLE_BYTE_FONT_CHINESE_GB2312 = (byte) 126;
	public static final byte DOUBLE_BYTE_FONT_JAPANESE = (byte) 127;
	
	/**
	 * TCVN3(ABC), Cp850, Cp852, Cp855, Cp857, Cp858, Cp866, Windows1251, Windows1252, Windows1253,
	 * Windows1254, Windows1256, Windows1257, KhmerCambodia, Tcvn3
	 */
	public static byte[] getBytes(String str, Locale locale, int codepage) {
	    
		// Only filled and used in the default branch; locale is not read for the listed pages, so
		// it may be null there.
		String language = "";
		String country = "";
		
		byte[] bytes = null;
		
		// The case numbers match the single-byte cases of getCodePageCommand, except -2, which
		// encodes with Tcvn3 but has no selection command there.
		switch (codepage) {
		case 0:
		    bytes = str.getBytes(new Cp437());
		    break;
		case 1:
		    bytes = str.getBytes(new Katakana());
		    break;
		case 2:
		    bytes = str.getBytes(new Cp850());
		    break;
		case 3:
		    bytes = str.getBytes(new Cp860());
		    break;
		case 4:
		    bytes = str.getBytes(new Cp863());
		    break;
		case 5:
		    bytes = str.getBytes(new Cp865());
		    break;
		case 16:
		    bytes = str.getBytes(new Windows1252());
		    break;
		case 17:
		    bytes = str.getBytes(new Cp866());
		    break;
		case 18:
		    bytes = str.getBytes(new Cp852());
		    break;		
		case 19:
		    bytes = str.getBytes(new Cp858());
		    break;    
		case 21:
		    bytes = str.getBytes(new Cp862());
		    break;
		case 22:
		    bytes = str.getBytes(new Cp864());
		    break;
		case 23:
		    bytes = str.getBytes(new Thai42());
		    break;
		case 24:
		    bytes = str.getBytes(new Windows1253());
		    break;
		case 25:
		    bytes = str.getBytes(new Windows1254());
		    break;
		case 26:
		    bytes = str.getBytes(new Windows1257());
		    break;
		case 27:
		    bytes = str.getBytes(new Farsi());
		    break;
		case 28:
		    bytes = str.getBytes(new Windows1251());
		    break;
		case 29:
		    bytes = str.getBytes(new Cp737());
		    break;
		case 30:
		    bytes = str.getBytes(new Cp775());
		    break;
		case 31:
		    bytes = str.getBytes(new Thai14());
		    break;
		case 33:
		    bytes = str.getBytes(new Windows1255());
		    break;
		case 34:
		    bytes = str.getBytes(new Thai11());
		    break;
		case 35:
		    bytes = str.getBytes(new Thai18());
		    break;    
		case 36:
		    bytes = str.getBytes(new Cp855());
		    break;
		case 37:
		    bytes = str.getBytes(new Cp857());
		    break;
		case 38:
		    bytes = str.getBytes(new Cp928());
		    break;
		case 39:
		    bytes = str.getBytes(new Thai16());
		    break;
		case 40:
		    bytes = str.getBytes(new Windows1256());
		    break;
		case 41:
		    bytes = str.getBytes(new Windows1258());
		    break;
		case 42:
		    bytes = str.getBytes(new KhmerCambodia());
		    break;
		case 47:
		    bytes = str.getBytes(new Windows1250());
		    break;		    
		case -2:
		    bytes = str.getBytes(new Tcvn3());
		    break;

		// Any unlisted number, including the double-byte codes 124 to 127, chooses an encoding
		// from the locale instead of the code page.
		default:
		    language = locale.getLanguage();
           	country = locale.getCountry();
          
            if (logEnabled)
            {
            	Log.d(TAG, "Default Locale: " + locale + ", Language: " + language
            	    		+ ", Country: " + country);
    	    }
    		try {
                // Language codes decide the encoding: ko gives EUC_KR, ja SHIFT_JIS, zh with
                // country CN gives EUC_CN and any other zh BIG5, hi gives UTF-16BE, and anything
                // else the platform default.
                if (language.equals(new Locale("ko").getLanguage())) {
                    bytes = str.getBytes("EUC_KR");
                    if (logEnabled)
                        Log.d(TAG, "EUC_KR: " + new String(bytes, "EUC_KR"));
                }
                else if (language.equals(new Locale("ja").getLanguage())) {
                    bytes = str.getBytes("SHIFT_JIS");
                    if (logEnabled)
                        Log.d(TAG, "SHIFT_JIS: " + new String(bytes, "SHIFT_JIS"));
                }
                else if (language.equals(new Locale("zh").getLanguage())) {
                    // Only the exact country code CN selects EUC_CN; zh with TW, HK or an empty
                    // country goes to BIG5.
                    if (country.equals("CN")) {
                        bytes = str.getBytes("EUC_CN");
                        if (logEnabled)
                            Log.d(TAG, "EUC_CN: " + new String(bytes, "EUC_CN"));
                    }
                    else {
                        bytes = str.getBytes("BIG5");
                        if (logEnabled)
                            Log.d(TAG, "BIG5: " + new String(bytes, "BIG5"));
                    }
                }
                else if (language.equals(new Locale("hi").getLanguage())) {
                    // UTF-16BE writes two bytes per BMP character and no byte-order mark, so "ab"
                    // becomes 4 bytes.
                    bytes = str.getBytes("UTF-16BE");
                    if (logEnabled)
                        Log.d(TAG, "UTF-16BE: " + new String(bytes, "UTF-16BE"));
                }
                else
                    bytes = str.getBytes();
             } catch (UnsupportedEncodingException e) {
                  // If the platform lacks the chosen charset, the stack trace is printed and the
                  // string is encoded with the platform default charset instead.
                  e.printStackTrace();
                  bytes = str.getBytes();
             }
        }
		// Logs character count against byte count; they match for single-byte pages and differ for
		// multibyte encodings.
		if (logEnabled && str != null)
      		Log.d(TAG, "Text length: " + str.length() + ", Bytes Length: " + bytes.length);
		
	    return bytes;
	}
	
	/**
	 * Returns the command bytes that select codePage on the printer, taken from the double-byte
	 * fonts when doubleByte is true and from the single-byte pages otherwise.
	 */
	public static byte[] getCodePageCommand(int codePage, boolean doubleByte) {
		
		byte[] command = null;
		if (doubleByte) {
			// codePage is compared with byte constants widened to int, so only 124 to 127 can
			// match here.
			switch (codePage) 
			{
			// Both Chinese fonts share one command, so the font code alone does not tell BIG5 from
			// GB2312 at this point.
			case DOUBLE_BYTE_FONT_CHINESE_BIG5:
			case DOUBLE_BYTE_FONT_CHINESE_GB2312:
				command = Command.BIG5_GB2312;
				break;
			case DOUBLE_BYTE_FONT_JAPANESE:
				command = Command.SHIFT_JIS;
				break;
			case DOUBLE_BYTE_FONT_KOREAN:
				command = Command.KS5601;
				break;
			}
		}
		else {
			// These single-byte numbers are the ones getBytes maps to a charset class, so one
			// number both selects and encodes a page.
			switch (codePage) 
			{
			
			case 0:
				command = Command.CODE_PAGE_437_USA;
				break;
			case 1:
				command = Command.CODE_PAGE_KATAKANA;
				break;
			case 2:
				command = Command.CODE_PAGE_850_MULTILINGUAL;
				break;
			case 3:
				command = Command.CODE_PAGE_860_PORTUGUESE;
				break;
			case 4:
				command = Command.CODE_PAGE_863_CCANADIAN_FRENCH;
				break;
			case 5:
				command = Command.CODE_PAGE_865_NORDIC;
				break;
			case 16:
				command = Command.CODE_PAGE_1252_LATIN1;
				break;
			case 17:
				command = Command.CODE_PAGE_866_CYRILLIC2;
				break;
			case 18:
				command = Command.CODE_PAGE_852_LATIN2;
				break;
			case 19:
				command = Command.CODE_PAGE_858_EURO;
				break;
			case 21:
				command = Command.CODE_PAGE_862_HEBREW_DOS_CODE;
				break;
			case 22:
				command = Command.CODE_PAGE_864_ARABIC;
				break;
			case 23:
				command = Command.CODE_PAGE_THAI42;
				break;
			case 24:
				command = Command.CODE_PAGE_1253_GREEK;
				break;
			case 25:
				command = Command.CODE_PAGE_1254_TURKISH;
				break;
			case 26:
				command = Command.CODE_PAGE_1257_BALTIC;
				break;
			case 27:
				command = Command.CODE_PAGE_FARSI;
				break;
			case 28:
				command = Command.CODE_PAGE_1251_CYRILLIC;
				break;
			case 29:
				command = Command.CODE_PAGE_737_GREEK;
				break;
			case 30:
				command = Command.CODE_PAGE_775_BALTIC;
				break;
			case 31:
				command = Command.CODE_PAGE_THAI14;
				break;
			case 33:
				command = Command.CODE_PAGE_1255_HEBREW_NEW_CODE;
				break;
			case 34:
				command = Command.CODE_PAGE_THAI11;
				break;
			case 35:
				command = Command.CODE_PAGE_THAI18;
				break;
			case 36:
				command = Command.CODE_PAGE_855_CYRILLIC;
				break;
			case 37:
				command = Command.CODE_PAGE_857_TURKISH;
				break;
			case 38:
				command = Command.CODE_PAGE_928_GREEK;
				break;
			case 39:
				command = Command.CODE_PAGE_THAI16;
				break;
			case 40:
				command = Command.CODE_PAGE_1256_ARB;
				break;
			case 41:
				command = Command.CODE_PAGE_1258_VIETNAM;
				break;
			case 42:
				command = Command.CODE_PAGE_KHMER_CAMBODIA;
				break;
			case 47:
				command = Command.CODE_PAGE_1250_CZECH;
			}
		}
		// null when nothing matched, including -2 and any double-byte code asked for with
		// doubleByte false.
		return command;
	}
	
	/**
	 * One 8-byte memory-switch pattern per single-byte page, in the same order as
	 * SINGLE_BYTE_CODE_PAGE_NAME; the row index is not the code-page number, e.g. row 6 is page
	 * 16. The page 32 row has a name and pattern but no case in getBytes or getCodePageCommand.
	 */
	private final static byte[][] MEMORY_SWITCH2 = new byte[][] {
	        new byte[]{ 0x30, 0x30, 0x30, 0x30, 0x30, 0x30, 0x30, 0x30 },   // 0 437 USA, Standard Europe
            new byte[]{ 0x30, 0x30, 0x30, 0x30, 0x31, 0x30, 0x30, 0x30 },   // 1 Katakana 
    	    new byte[]{ 0x30, 0x30, 0x30, 0x31, 0x30, 0x30, 0x30, 0x30 },   // 2 850 Multilingual
    	    new byte[]{ 0x30, 0x30, 0x30, 0x31, 0x31, 0x30, 0x30, 0x30 },   // 3 860 Portuguese
    	    new byte[]{ 0x30, 0x30, 0x31, 0x30, 0x30, 0x30, 0x30, 0x30 },   // 4 863 Canadian French
    	    new byte[]{ 0x30, 0x30, 0x31, 0x30, 0x31, 0x30, 0x30, 0x30 },   // 5 865 Nordic
    	    new byte[]{ 0x30, 0x30, 0x31, 0x31, 0x30, 0x30, 0x30, 0x30 },   // 16 1252 Latin I
    	    new byte[]{ 0x30, 0x30, 0x31, 0x31, 0x31, 0x30, 0x30, 0x30 },   // 17 866 Cyrillic #2
    	    new byte[]{ 0x30, 0x31, 0x30, 0x30, 0x30, 0x30, 0x30, 0x30 },   // 18 852 Latin2
    	    new byte[]{ 0x30, 0x31, 0x30, 0x30, 0x31, 0x30, 0x30, 0x30 },   // 19 858 Euro
    	    new byte[]{ 0x30, 0x31, 0x30, 0x31, 0x30, 0x30, 0x30, 0x30 },   // 21 862 Hebrew DOS Code
    	    new byte[]{ 0x30, 0x31, 0x30, 0x31, 0x31, 0x30, 0x30, 0x30 },   // 22 864 Arabic
    	    new byte[]{ 0x30, 0x31, 0x31, 0x30, 0x30, 0x30, 0x30, 0x30 },   // 23 Thai42
    	    new byte[]{ 0x30, 0x31, 0x31, 0x30, 0x31, 0x30, 0x30, 0x30 },   // 24 1253 Greek
    	    new byte[]{ 0x30, 0x31, 0x31, 0x31, 0x30, 0x30, 0x30, 0x30 },   // 25 1254 Turkish
    	    new byte[]{ 0x30, 0x31, 0x31, 0x31, 0x31, 0x30, 0x30, 0x30 },   // 26 1257 Baltic
    	    new byte[]{ 0x31, 0x30, 0x30, 0x30, 0x30, 0x30, 0x30, 0x30 },   // 27 Farsi
    	    new byte[]{ 0x31, 0x30, 0x30, 0x30, 0x31, 0x30, 0x30, 0x30 },   // 28 1251 Cyrillic
    	    new byte[]{ 0x31, 0x30, 0x30, 0x31, 0x30, 0x30, 0x30, 0x30 },   // 29 737 Greek
    	    new byte[]{ 0x31, 0x30, 0x30, 0x31, 0x31, 0x30, 0x30, 0x30 },   // 30 775 Baltic
    	    new byte[]{ 0x31, 0x30, 0x31, 0x30, 0x30, 0x30, 0x30, 0x30 },   // 31 Thai14
    	    new byte[]{ 0x31, 0x30, 0x31, 0x30, 0x31, 0x30, 0x30, 0x30 },   // 32 Hebrew Old Code
    	    new byte[]{ 0x31, 0x30, 0x31, 0x31, 0x30, 0x30, 0x30, 0x30 },   // 33 1255 Hebrew New Code
    	    new byte[]{ 0x31, 0x30, 0x31, 0x31, 0x31, 0x30, 0x30, 0x30 },   // 34 Thai11
    	    new byte[]{ 0x31, 0x31, 0x30, 0x30, 0x30, 0x30, 0x30, 0x30 },   // 35 Thai18
    	    new byte[]{ 0x31, 0x31, 0x30, 0x30, 0x31, 0x30, 0x30, 0x30 },   // 36 855 Cyrillic
    	    new byte[]{ 0x31, 0x31, 0x30, 0x31, 0x30, 0x30, 0x30, 0x30 },   // 37 857 Turkish
    	    new byte[]{ 0x31, 0x31, 0x30, 0x31, 0x31, 0x30, 0x30, 0x30 },   // 38 928 Greek
    	    new byte[]{ 0x31, 0x31, 0x31, 0x30, 0x30, 0x30, 0x30, 0x30 },   // 39 Thai16
    	    new byte[]{ 0x31, 0x31, 0x31, 0x30, 0x31, 0x30, 0x30, 0x30 },   // 40 1256 Arabic
    	    new byte[]{ 0x31, 0x31, 0x31, 0x31, 0x30, 0x30, 0x30, 0x30 },   // 41 1258 Vietnam
    	    new byte[]{ 0x31, 0x31, 0x31, 0x31, 0x31, 0x30, 0x30, 0x30 },   // 42 Khmer Cambodia
    	    new byte[]{ 0x30, 0x30, 0x31, 0x30, 0x30, 0x31, 0x30, 0x30 }    // 47 1250 Czech
    };
	
	/**
	 * Double-byte patterns in the order of DOUBLE_BYTE_CODE_PAGE_NAME; the BIG5 and GB2312 rows
	 * hold the same bytes.
	 */
	private final static byte[][] MEMORY_SWITCH12 = new byte[][] {
        new byte[]{ 0x30, 0x30, 0x30, 0x30, 0x30, 0x30, 0x30, 0x31 },   // KS5601
        new byte[]{ 0x30, 0x30, 0x30, 0x30, 0x30, 0x30, 0x31, 0x30 },   // BIG5
        new byte[]{ 0x30, 0x30, 0x30, 0x30, 0x30, 0x30, 0x31, 0x30 },   // GB2312
        new byte[]{ 0x30, 0x30, 0x30, 0x30, 0x30, 0x30, 0x31, 0x31 },   // SHIFT-JIS
	};
	
	/**
	 * 33 names, one per MEMORY_SWITCH2 row; adding a page needs an entry in both arrays at the
	 * same index.
	 */
	private static final String[] SINGLE_BYTE_CODE_PAGE_NAME = new String[] {
	    "Page 0 437(USA, standard Europe)", "Page 1 Katakana", "Page 2 850 (Multilingual)", 
	    "Page 3 860 (Portuguese)", "Page 4 863 (Canadian-French)", "Page 5 865 (Nordic)",
	    "Page 16 1252 (Latin I)", "Page 17 866 (Cyrillic #2)", "Page 18 852 (Latin 2)",
	    "Page 19 858 (Euro)", "Page 21 862 (Hebrew DOS code)", "Page 22 864 (Arabic)",
	    "Page 23 Thai42", "Page 24 1253 (Greek)", "Page 25 1254 (Turkish)", "Page 26 1257 (Baltic)",
	    "Page 27 Farsi", "Page 28 1251 (Cyrillic)", "Page 29 737 (Greek)", "Page 30 775 (Baltic)",
	    "Page 31 Thai14", "Page 32 Hebrew Old code", "Page 33 1255 (Hebrew Newcode)", "Page 34 Thai11",
	    "Page 35 Thai18", "Page 36 855 (Cyrillic)", "Page 37 857 (Turkish)", "Page 38 928 (Greek)",
	    "Page 39 Thai16", "Page 40 1256 (ARB)", "Page 41 1258 (Vietnam)", "Page 42 Khmer (Cambodia)", 
	    "Page 47 1250 (Czech)"
	};
	
	/**
	 * Indexed in step with MEMORY_SWITCH12.
	 */
	private static String[] DOUBLE_BYTE_CODE_PAGE_NAME = new String[] {
	    "KS5601", "BIG5", "GB2312", "SHIFT-JIS"
	};
	
	/**
	 * Finds the name for a memory-switch pattern by linear search of MEMORY_SWITCH2. Arrays.equals
	 * needs the same length and bytes, so m must be exactly the 8 setting bytes; a null m or any
	 * other length matches nothing and gives null.
	 */
	public static String getSingleByteCodePageName(byte[] m)
	{
	    for(int i = 0; i < MEMORY_SWITCH2.length; i ++) 
	    {
	        if(Arrays.equals(m, MEMORY_SWITCH2[i])) 
	        {
	            return SINGLE_BYTE_CODE_PAGE_NAME[i];
	        }
	    }
	    
	    return null;
	}
	
	/**
	 * Same search over MEMORY_SWITCH12; the first matching row wins, so the pattern shared by BIG5
	 * and GB2312 always reports BIG5.
	 */
	public static String getDoubleByteCodePageName(byte[] m) {
	    
	    for(int i = 0; i < MEMORY_SWITCH12.length; i ++) 
        {
            if(Arrays.equals(m, MEMORY_SWITCH12[i])) 
            {
                return DOUBLE_BYTE_CODE_PAGE_NAME[i];
            }
        }
	    
	    // null for a null m or a pattern not in the table.
	    return null;
	}
}
