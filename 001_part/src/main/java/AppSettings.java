import javax.microedition.rms.RecordStore;

public class AppSettings {
	// Language displayed on-screen.
	public int languageId = -1;

	// Audio feedback mode, 0 is off.
	public int audioMode = 1;

	// History mode.
	public int historyMode = 1;

	// Scanner mode: 1 is closeup, 2 is continuous.
	public int scanMode = 0;

	// Go-online mode, 0 to 3.
	public int goOnline = 0;

	// Use high-resolution images whenever it is appropriate.
	public boolean autoResolution = true;

	private final String storeName = "Settings";

	/**
	 * Construct settings instance that has initialized members with the
	 * defaults from the properties file. Load must be called to set them from
	 * the stored settings.
	 */
	public AppSettings() {
		try {
			languageId = Integer.valueOf(BarCodeDecoder.getProperty("Defaults.LanguageID")).intValue();
			audioMode = Integer.valueOf(BarCodeDecoder.getProperty("Defaults.Audio")).intValue();
			historyMode = Integer.valueOf(BarCodeDecoder.getProperty("Defaults.History")).intValue();
			scanMode = Integer.valueOf(BarCodeDecoder.getProperty("Defaults.ScanMode")).intValue();
			goOnline = Integer.valueOf(BarCodeDecoder.getProperty("Defaults.GoOnline")).intValue();
			autoResolution = BarCodeDecoder.getProperty("Defaults.AutoResolution").toLowerCase().equals(
					"yes");
		} catch (Throwable t) {
			System.out.println("Settings: " + t);
		}

		sanitizeSettings(false);
	}

	/**
	 * Load the settings from permanent storage. Uses the AppProperties and
	 * device features to override the user settings that might not be
	 * appropriate.
	 * 
	 * @return true if the settings could be read from permanent storage,
	 *         otherwise false.
	 */
	boolean load() {
		boolean loaded = true;
		try {
			// Load settings from persistent store.
			RecordStore store = RecordStore.openRecordStore(storeName, true);
			try {
				if (store.getNumRecords() > 0) {
					languageId = Integer.valueOf(new String(store.getRecord(1))).intValue();
					audioMode = Integer.valueOf(new String(store.getRecord(2))).intValue();
					historyMode = Integer.valueOf(new String(store.getRecord(3))).intValue();
					scanMode = Integer.valueOf(new String(store.getRecord(4))).intValue();
					goOnline = Integer.valueOf(new String(store.getRecord(5))).intValue();
				}
			} catch (Throwable t) {
				loaded = false;
			}
			store.closeRecordStore();
		} catch (Throwable t) {
			System.out.println("Settings.Load: " + t);
			loaded = false;
		}

		sanitizeSettings(loaded);

		return loaded;
	}

	/**
	 * Persist the settings to permanent storage.
	 * 
	 * @return true if the settings were saved, otherwise false.
	 */
	boolean save() {
		boolean ok = true;
		try {
			try {
				RecordStore.deleteRecordStore(storeName);
			} catch (Throwable t4) {
			}

			RecordStore store = RecordStore.openRecordStore(storeName, true);
			try {
				String temp = String.valueOf(languageId);
				store.addRecord(temp.getBytes(), 0, temp.length());
				temp = String.valueOf(audioMode);
				store.addRecord(temp.getBytes(), 0, temp.length());
				temp = String.valueOf(historyMode);
				store.addRecord(temp.getBytes(), 0, temp.length());
				temp = String.valueOf(scanMode);
				store.addRecord(temp.getBytes(), 0, temp.length());
				temp = String.valueOf(goOnline);
				store.addRecord(temp.getBytes(), 0, temp.length());
			} catch (Throwable t3) {
				System.out.println("Settings.Save1: " + t3);
				ok = false;
			}
			store.closeRecordStore();
		} catch (Throwable t5) {
			System.out.println("Settings.Save2: " + t5);
			ok = false;
		}

		return ok;
	}

	/**
	 * Apply filters to the settings based on feature support from the system.
	 * 
	 * @param loaded
	 *            if the settings data was loaded (true) or new settings (false)
	 *            must be applied.
	 */
	private void sanitizeSettings(boolean loaded) {
		// Force audio mode off if feature isn't supported.
		if (BarCodeDecoder.deviceConfig.supportsAudio == false || BarCodeDecoder.deviceConfig.supportsVideo == false
				|| !Executer.isNetworkAvailable()) {
			System.out.println("Disabled audio bdsa=" + BarCodeDecoder.deviceConfig.supportsAudio
					+ " bdsv=" + BarCodeDecoder.deviceConfig.supportsVideo + " esv="
					+ Executer.isNetworkAvailable());
			audioMode = 0;
		}
		// Without a snapshot resolution for the device, auto resolution is off.
		if (BarCodeDecoder.deviceConfig.snapParams == null) {
			System.out.println("Disabled autoresolution");
			autoResolution = false;
		}
		if (loaded) {
			// Going from more settings to less.
			if (!BarCodeDecoder.isSettingEnabled("Setup.EnableContinuous") || !BarCodeDecoder.deviceConfig.canScan) {
				if (scanMode == 2) {
					System.out.println("Disabled continuous");
					scanMode = 1;
				}
			}
			if (!BarCodeDecoder.isSettingEnabled("Setup.EnableCloseup") || !BarCodeDecoder.deviceConfig.canAutoFocus) {
				if (scanMode == 1) {
					System.out.println("Disabled closeup");
					scanMode = 0;
				}
			}
		} else {
			// New settings pick an enabled scan mode.
			if (BarCodeDecoder.isSettingEnabled("Setup.EnableContinuous") && BarCodeDecoder.deviceConfig.canScan) {
				if (scanMode == 0) {
					System.out.println("Enabled continuous");
					scanMode = 2;
				}
			}
			if (BarCodeDecoder.isSettingEnabled("Setup.EnableCloseup") && BarCodeDecoder.deviceConfig.canAutoFocus) {
				if (scanMode == 0) {
					System.out.println("Enabled closeup");
					scanMode = 1;
				}
			}
		}

		// Map go-online modes 2 and 3 down to 0 and 1.
		if (BarCodeDecoder.deviceConfig.mustQuitBeforeBrowsing) {
			if (goOnline == 2) {
				System.out.println("Disabled goonline");
				goOnline = 0;
			}
			if (goOnline == 3) {
				System.out.println("Disabled goonline");
				goOnline = 1;
			}
		}
	}
}
