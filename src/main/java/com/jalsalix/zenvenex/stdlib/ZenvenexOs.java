package com.jalsalix.zenvenex.stdlib;

import java.io.File;

/**
 * Operating system specific locations.
 */
public class ZenvenexOs {

	private ZenvenexOs() {
	}

	/**
	 * The directory for system-wide modules: %ProgramData%\zenvenex\modules on Windows,
	 * /usr/share/zenvenex/modules elsewhere. It need not exist.
	 *
	 * @return The path.
	 */
	public static String getSystemGlobalsPath() {
		if (System.getProperty("os.name", "").toLowerCase().startsWith("windows")) {
			String pd = System.getenv("ProgramData");
			if (pd == null || pd.isBlank()) {
				pd = "C:\\ProgramData";
			}
			return pd + File.separator + "zenvenex" + File.separator + "modules";
		}
		return "/usr/share/zenvenex/modules";
	}
}
