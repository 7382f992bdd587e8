package com.printer.posbank.property;

public final class PropertyManager {
	
	/** Reads the speed (0, 1 or 2) from bytes 6 and 7 of an 8-byte memory switch; 2 if unknown. */
	public static int getSpeed(byte[] memorySwitch) {
		
		int speed = 2;
		
		if (memorySwitch == null || memorySwitch.length != 8) {
		    speed = 2;
		}
		else if (memorySwitch[6] == (byte) 0x30 && memorySwitch[7] == (byte) 0x30)
			speed = 2;
		else if (memorySwitch[6] == (byte) 0x30 && memorySwitch[7] == (byte) 0x31)
			speed = 1;
		else if (memorySwitch[6] == (byte) 0x31 && memorySwitch[7] == (byte) 0x30)
			speed = 0;
		return speed;
	}
	
	/** Reads the density (0, 1 or 2) from bytes 1 and 2 of an 8-byte memory switch; 1 if unknown. */
	public static int getDensity(byte[] memorySwitch) {
		
        int density = 1;
        
        if (memorySwitch == null || memorySwitch.length != 8) {
            density = 1;
        }
        else if (memorySwitch[1] == (byte) 0x30 && memorySwitch[2] == (byte) 0x30)
            density = 0;
        else if (memorySwitch[1] == (byte) 0x30 && memorySwitch[2] == (byte) 0x31)
            density = 1;
        else if (memorySwitch[1] == (byte) 0x31 && memorySwitch[2] == (byte) 0x30)
            density = 2;
        return density;
    }
	
	/** Byte 0 holds the switch number, bytes 1 to 8 the switch settings. */
	public static byte[] getMemorySwitch(int no, int speed, int density) {
		
		// Settings sit one index higher here than in the 8-byte arrays read by getSpeed and
		// getDensity, so the results round-trip once byte 0 is dropped. No 1, speed 0, density 2
		// gives 1,'0','1','0','0','0','0','1','0'.
		byte[] memorySwitch = new byte[9];
		memorySwitch[1] = (byte) 0x30;
		memorySwitch[2] = (byte) 0x30;
		memorySwitch[3] = (byte) 0x30;
		memorySwitch[4] = (byte) 0x30;
		memorySwitch[5] = (byte) 0x30;
		memorySwitch[6] = (byte) 0x30;
		memorySwitch[7] = (byte) 0x30;
		memorySwitch[8] = (byte) 0x30;
		
		// Only switch 1 is filled. Any other no leaves byte 0 as 0 and every setting '0'. Speed 2
		// and density 0 are the all-'0' defaults.
		switch(no) {
		case 1:
			memorySwitch[0] = (byte) 0x1;
			switch(speed) {
			case 0:
				memorySwitch[7] = (byte) 0x31;
				break;
			case 1:
				memorySwitch[8] = (byte) 0x31;
				break;
			}
			switch(density) {
			case 1:
				memorySwitch[3] = (byte) 0x31;
				break;
			case 2:
				memorySwitch[2] = (byte) 0x31;
				break;
			}
		}
		return memorySwitch;
	}
}
