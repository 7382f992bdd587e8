/*
 * Builds a randomized byte sequence from two command prefixes, each followed by a random
 * parameter, slices of SECURITY_DATA, and one of five fixed printer commands. getRandom supplies
 * the values, and getSecurityCode derives every slice length and the command choice from number1
 * and number2. Each call returns a fresh array.
 */
package com.printer.posbank.property;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.Random;

public final class SecurityManager {
	
	private final static byte[] SECURITY_COMMAND1 = { (byte) 0x1B, (byte) 0x1D };
	private final static byte[] SECURITY_COMMAND2 = { (byte) 0x1C, (byte) 0x7A };
	private static byte[] PRINTMODE_COMMAND = { (byte)0x1B, (byte)0x21, (byte) 0x10 };
	private static byte[] JUSTIFICATION_COMMAND = { (byte)0x1B, (byte)0x61, (byte) 0x02 };
	private static byte[] CHARACTERSIZE_COMMAND = { (byte)0x1D, (byte)0x21, (byte) 0x10 };
	private static byte[] CUTTING_COMMAND = { (byte)0x1D, (byte)0x56, (byte) 0x42};
	private static byte[] NVDOWNLOAD_COMMAND = { (byte)0x1C, (byte)0x71, (byte) 0x01 };
	// Placeholder for the printer's 30-byte security data.
	private static byte[] SECURITY_DATA = new byte[30];
	
	
	
	/**
	 * Returns a value from first to second inclusive by reducing nextInt(32767) modulo the range
	 * width; with 0 and 300 that is 0 to 300.
	 */
	private static int getRandom(int first,int second) {
		
	    Random random = new Random();
	    int rand = random.nextInt(32767);
	    
	    if ( rand < 0 ) {
	        rand = -rand;
	    }
	    rand %= (second - first + 1);
	    rand += first;
	    
	    return rand;
	}

	 public static byte[] getSecurityCode() {
	    
	    int number1 = 0, number2 = 0, number3 = 0, number3_1 = 0,
	    number3_2 = 0, number4 = 0;
	    
	    // Retries until number1 is 81 to 99.
	    while(true) {
			number1 = getRandom(0, 300);
			number1 %= 100;
				
			if ((number1 < 81) || (number1 >= 100))
			   continue;
			else
			   break;
	    }
	    
	    // Retries until number2 is 1 to 29 and does not divide number1, so number3 below is at
	    // least 1.
	    while(true) {
		number2 = getRandom(0, 300);
		number2 %= 30;

	    	if ((number2 <= 0) || (number2 >= 30))
	    	   continue;
			
	    	if((number1 % number2) == 0)
                   continue;
			else
	    	   break;
	    }

	    number3 = number1 % number2;
	    number3_1 = number3 / 5;
	    number3_2 = number3 % 5;
	    number4 = number3_1 + number3_2;
	    
	    // Example: number1 85 and number2 7 give number3 1, number3_1 0, number3_2 1, a sum of 1
	    // and number4 19. The output is then 6 prefix bytes, SECURITY_DATA 0 to 2, the
	    // justification command, and 13 bytes from SECURITY_DATA index 3, 25 bytes in all.
	    if(number4 < 10) {
	    	number4 = 0x14 - number4;
	    }
		
		ByteBuffer buffer = ByteBuffer.allocate(128);
	    buffer.put(SECURITY_COMMAND1);
	    buffer.put((byte) (number1 & 0xFF));
	    buffer.put(SECURITY_COMMAND2);
	    buffer.put((byte) (number2 & 0xFF));
	    buffer.put(SECURITY_DATA, 0, number3_2 + 2);
		
		switch(number3_2) {
			case 0: buffer.put(PRINTMODE_COMMAND);
	    		break;
	    	case 1: buffer.put(JUSTIFICATION_COMMAND);
	    		break;
	    	case 2: buffer.put(CHARACTERSIZE_COMMAND);
	    		break;
	    	case 3: buffer.put(CUTTING_COMMAND);
	    		break;
	    	case 4: buffer.put(NVDOWNLOAD_COMMAND);
	    		break;
	    	default:
	    		buffer.put(PRINTMODE_COMMAND);
	    		break;
	    }
		buffer.put(SECURITY_DATA, number3_2 + 2, number4 - (number3_2 + 5));

		// Rewinds to 0 so get copies exactly the size bytes written.
		int size = buffer.position();
		((Buffer) buffer).position(0);

		byte[] ret = new byte[size];
		buffer.get(ret, 0, size);
		
		return ret;
	}
}
