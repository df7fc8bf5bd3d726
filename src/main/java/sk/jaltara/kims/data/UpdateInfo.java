/*
 * Plain holder with public fields for an APK URL, version code, version name and release notes.
 */
package sk.jaltara.kims.data;

public class UpdateInfo {

	public String apkUrl;
	public int versionCode;
	public String versionName;
	public String releaseNotes;
	
}
