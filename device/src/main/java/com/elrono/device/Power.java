package com.elrono.device;

public class Power {
	/**
	 * Set only by the constructor, so the static methods see false until a Power has been created,
	 * whatever the "emulate" property says.
	 */
	private static boolean emulating;
	
	static {
        try {
        	// Load dll
        	if ( ! emulate()) {
        		System.loadLibrary("ITC50");
        	}
		}
        catch (UnsatisfiedLinkError nativeLibraryNotFound) {
            System.err.println("ITC50 failed to load. \n" + nativeLibraryNotFound);
            // A missing library ends the whole JVM with status 1 rather than throwing from class
            // initialisation.
            System.exit(1);
        }
	}
	
    /**
     * Battery Status defines for getBatteryStatus() method.
     */
	public class BatteryStatus
	{	
		/**
		 * HIGH to NO_BATTERY are single bits; UNKNOWN_STATUS 255 has all eight low bits set, so a
		 * mask test against it matches every flag.
		 */
		public final static int HIGH = 1;
		public final static int LOW = 2;
		public final static int CRITICAL = 4;
		public final static int CHARGING = 8;
		public final static int NO_BATTERY = 128;
		public final static int UNKNOWN_STATUS = 255;
	}
	
    /**
     * AC Status defines for getACStatus() method.
     */
	public class ACStatus
	{
		public final static int NOT_CONNECTED = 0;
		public final static int CONNECTED = 1;
		public final static int UNKNOWN_STATUS = 255;
	}
	
	// Native methods 
	static final native int PowerStatus(int[] aACStatus, int[] aBatteryStatus, int[] aBatteryLifePercent, int[] aBackupBatteryStatus);
    static final native int GetACStatus(int[] acStatus);
    static final native int GetBatteryStatus(int[] batteryStatus);
    static final native int GetBatteryLifePercent(int[] batteryLifePercent);
    static final native int GetBackupBatteryStatus(int[] backupBatteryStatus);
    
    // Suspend the machine.
    static final native int ITCSuspend();
    // Warm boot the machine (Soft Reset).
    static final native int ITCWarmboot();
    // Cold boot the machine (Hard Reset).
    static final native int ITCColdboot();
	
	public Power() {
		emulating = emulate();
	}
	
	/**
	 * Returns the AC status. If unable to retrieve status PowerException will be raised.
	 * @return The current AC status. 
	 * @throws PowerException
	 */
	public static int getACStatus() throws PowerException {
		// Returned unchanged while emulating, so callers get 255 instead of an exception.
		int acStatus = ACStatus.UNKNOWN_STATUS;
		
		if ( ! emulating) {
			// One-element array used as an out parameter that the native call fills in.
			int[] aStatus = new int[1];
	
			try {
				checkITC50ReturnCode(GetACStatus(aStatus));
				acStatus = aStatus[0];
			}
			catch (UnsatisfiedLinkError nativeMethodNotFound) {
				handleITC50UnsatisfiedLinkError("GetACStatus");
			}
		}
			
		return acStatus;
	}
	
	/**
	 * Returns the battery status. If unable to retrieve status PowerException will be raised.
	 * @return The current battery status. 
	 * @throws PowerException
	 */
	public static int getBatteryStatus() throws PowerException {
		int batteryStatus = BatteryStatus.UNKNOWN_STATUS;
		
		if ( ! emulating) {
			int[] aStatus = new int[1];
			
			try {
				checkITC50ReturnCode(GetBatteryStatus(aStatus));
				batteryStatus = aStatus[0];
			}
			catch (UnsatisfiedLinkError nativeMethodNotFound) {
				handleITC50UnsatisfiedLinkError("GetBatteryStatus");
			}
		}
		
		return batteryStatus;
	}
	
	/**
	 * Returns the battery life in percent. If unable to retrieve status PowerException will be raised.
	 * @return The current battery life in percent. 
	 * @throws PowerException
	 */
	public static int getBatteryLifePercent() throws PowerException {	
		// Stays -1 while emulating, a value no real percentage takes.
		int batteryLifePercent = -1;

		if ( ! emulating) {
			int[] aPercent = new int[1];

			try {
				checkITC50ReturnCode(GetBatteryLifePercent(aPercent));
				batteryLifePercent = aPercent[0];
			}
			catch (UnsatisfiedLinkError nativeMethodNotFound) {
				handleITC50UnsatisfiedLinkError("GetBatteryLifePercent");
			}
		}

		return batteryLifePercent;
	}
	
	/**
	 * Returns the backup battery status. If unable to retrieve status PowerException will be raised.
	 * @return The current backup battery status. 
	 * @throws PowerException
	 */
	public static int getBackupBatteryStatus() throws PowerException {
		int backupBatteryStatus = BatteryStatus.UNKNOWN_STATUS;

		if ( ! emulating) {
			int[] aStatus = new int[1];

			try {
				checkITC50ReturnCode(GetBackupBatteryStatus(aStatus));
				backupBatteryStatus = aStatus[0];
			}
			catch (UnsatisfiedLinkError nativeMethodNotFound) {
				handleITC50UnsatisfiedLinkError("GetBackupBatteryStatus");
			}
		}

		return backupBatteryStatus;
	}	
	
	/**
	 * Suspend the machine.
	 * @throws PowerException
	 */
	public static void suspend() throws PowerException {
		
		if ( ! emulating) {
			try {
				checkITC50ReturnCode(ITCSuspend());
			}
			catch (UnsatisfiedLinkError nativeMethodNotFound) {
				handleITC50UnsatisfiedLinkError("ITCSuspend");
			}
		}
	}
	
	/**
	 * Warm boot the machine (soft reset).
	 * @throws PowerException
	 */
	public static void warmboot() throws PowerException {
		
		if ( ! emulating) {
			try {
				checkITC50ReturnCode(ITCWarmboot());
			}
			catch (UnsatisfiedLinkError nativeMethodNotFound) {
				handleITC50UnsatisfiedLinkError("ITCWarmboot");
			}
		}
	}
	
	/**
	 * Cold boot the machine (hard reset).
	 * @throws PowerException
	 */
	public static void coldboot() throws PowerException {
		
		if ( ! emulating) {
			try {
				checkITC50ReturnCode(ITCColdboot());
			}
			catch (UnsatisfiedLinkError nativeMethodNotFound) {
				handleITC50UnsatisfiedLinkError("ITCColdboot");
			}
		}
	}	
	
	private static void checkITC50ReturnCode(int hResult) throws PowerException {
		// Negative results are failures and zero or positive results pass; both case constants are
		// negative ints, so they can only match inside this branch.
		if (hResult < 0) {
			switch (hResult) {
				case 0xC1910024 :
					throw new PowerException("Functionality not supported in the native library.", hResult);
			
				case 0xC1910001 :
					throw new PowerException("Native method failed.", hResult);
			
				default :
					throw new PowerException("Exception in ITC50 native code, hResult " + Integer.toHexString(hResult), hResult);
			}
		}
	} 	
	
	private static void handleITC50UnsatisfiedLinkError(String method) throws PowerException {
		// Always throws with code 120, so callers never go on to read the output array after a
		// missing entry point.
		throw new PowerException("JNI method " + method + " cannot be found in ITC50.dll", 120);
	}
	
	/**
	 * Any value other than "OFF", in any case, turns emulation on; for example "on", "true" and
	 * "off" give true, false and false.
	 */
	private static boolean emulate() {
		String emulateProp = System.getProperty("emulate");
		
		if (emulateProp == null) {
			return false;
		}
		else if (emulateProp.equalsIgnoreCase("OFF")) {
			return false;
		}
		
		return true;
	}	
}
