/*
 * Supplies the map server URL and a version string; a value beginning with '$' falls back to a
 * default, so getServerUrl always returns baseUrl.
 */
package unnamed;

public final class MapServerConfig{
	public static String baseUrl  = "http://api.mobile.maps.yandex.net/mapkit";
	
	public static String getVersion() {
		String result = "100";
		if (result.startsWith("$")) result = "100";
		return result;
	}
	
	public static String getServerUrl() {
		String result = "${startup.server}";
		if (result.startsWith("$")) result = baseUrl;
		return result;
	}
}
