package sk.jaltara.kims.common;

import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Properties;

import sk.jaltara.kims.data.KimsDatabaseApplication;

public class BackendConfiguration {

	/**
	 * Public mutable fields filled by the factory methods. A null Port means toString writes no
	 * port segment.
	 */
	public String Protocol;
	public String Host;
	public Integer Port;
	public String Url;
	public String UpdateUrl;

	private static final String DEFAULT_PROTOCOL = "https";
	private static final String DEFAULT_HOST = "api.kims.example";
	private static final Integer DEFAULT_PORT = null;
	private static final String DEFAULT_URL = "";
	private static final String DEFAULT_UPDATE_URL = "https://www.app-updates.example/android/kims_public_info.json";

	public static BackendConfiguration obtain() {
		return obtain(KimsDatabaseApplication.getCurrentApplication());
	}

	public static BackendConfiguration obtain(KimsDatabaseApplication kimsDatabaseApplication) {
		BackendConfiguration configuration = parseConfiguration(kimsDatabaseApplication);

		if (configuration == null) {
			configuration = defaultConfiguration(kimsDatabaseApplication);
		}

		return configuration;
	}

	public static BackendConfiguration defaultConfiguration(KimsDatabaseApplication kimsDatabaseApplication) {
		BackendConfiguration configuration = new BackendConfiguration();

		configuration.Protocol = DEFAULT_PROTOCOL;
		configuration.Host = DEFAULT_HOST;
		// The default Port is null, so the default base URL carries no explicit port.
		configuration.Port = DEFAULT_PORT;
		configuration.Url = DEFAULT_URL;
		configuration.UpdateUrl = DEFAULT_UPDATE_URL;

		return configuration;
	}

	public static BackendConfiguration parseConfiguration(KimsDatabaseApplication kimsDatabaseApplication) {
		String extStorageState = Environment.getExternalStorageState();
		// Mounted, read-only and shared states are accepted. Any other state returns null, so
		// obtain() uses the defaults.
		if (!extStorageState.equals(Environment.MEDIA_MOUNTED) && !extStorageState.equals(Environment.MEDIA_MOUNTED_READ_ONLY)
				&& !extStorageState.equals(Environment.MEDIA_SHARED)) {
			Log.w("VVA", "sdcard not mounted");
			return null;
		}

		File sdCardRoot = Environment.getExternalStorageDirectory();
		File appDirectory = new File(sdCardRoot, "/" + kimsDatabaseApplication.getApplicationFolder() + "/");

		File configFile = new File(appDirectory, "kims.conf");

		if (!configFile.exists() || !configFile.canRead()) {
			Log.w("VVA", "config file doesn't exists");
			return null;
		}

		FileInputStream configFileInputStream = null;

		try {
			configFileInputStream = new FileInputStream(configFile);
		} catch (FileNotFoundException e) {
			Log.w("VVA", "unable to read configuration file: " + e.getMessage());
		}

		if (configFileInputStream == null) {
			return null;
		}

		Properties properties = new Properties();

		try {
			properties.load(configFileInputStream);
		} catch (IOException e) {
			Log.w("VVA", "unable to read properties from configuration file: " + e.getMessage());
		} finally {
			try {
				configFileInputStream.close();
			} catch (IOException e) {
			}
		}

		// A failed load leaves the properties empty, so this check catches both an empty file and
		// a read error.
		if (properties.isEmpty()) {
			return null;
		}

		// These keys must be present, but their values may be empty. An empty port is accepted and
		// means no port.
		String[] mustHaveKeys = { "protocol", "host", "port", "url" };

		for (String key : mustHaveKeys) {
			if (!properties.containsKey(key)) {
				Log.w("VVA", "configuration is missing key: " + key);
				return null;
			}
		}

		BackendConfiguration result = new BackendConfiguration();

		result.Protocol = properties.getProperty("protocol");
		result.Host = properties.getProperty("host");

		String portStr = properties.getProperty("port");

		// Examples: "port=" gives a null Port, "port= 8443 " gives 8443 after trimming, and
		// "port=abc" rejects the whole file so the defaults apply.
		if (portStr == null || portStr.length() == 0) {
			result.Port = null;
		} else {
			try {
				result.Port = Integer.parseInt(portStr.trim());
			} catch (NumberFormatException e) {
				Log.w("VVA", "configuration has an invalid port: " + portStr);
				return null;
			}
		}

		result.Url = properties.getProperty("url");
		// updateUrl is optional; if it is absent, the default update URL is kept.
		result.UpdateUrl = properties.getProperty("updateUrl", DEFAULT_UPDATE_URL);

		return result;
	}

	@Override
	public String toString() {
		if (Port == null) {
			return Protocol + "://" + Host + "/" + Url;
		}

		return String.format("%s://%s:%d/%s", Protocol, Host, Port, Url);
	}
}
