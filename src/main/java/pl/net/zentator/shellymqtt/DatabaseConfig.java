/*
 * Supplies the Realm schema version, 3, used by DatabaseManager's configurations.
 */
package pl.net.zentator.shellymqtt;

public class DatabaseConfig {

    private static int version = 3;
    public static int getVersion() {
        return version;
    }

}
