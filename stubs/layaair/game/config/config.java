// Stand-in for the LayaAir runtime's settings (not served by any registry): reads config.ini's
// key=value lines.
package layaair.game.config;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

/**
 * Shared properties loaded by init from UTF-8 text; m_bCheckNetwork turns false only when
 * CheckNetwork is "0".
 */
public class config {
    private static final config instance = new config();
    private Properties properties = new Properties();
    public boolean m_bCheckNetwork = true;

    public static config GetInstance() {
        return instance;
    }

    public void init(InputStream stream) {
        Properties read = new Properties();
        try (InputStreamReader reader = new InputStreamReader(stream, StandardCharsets.UTF_8)) {
            read.load(reader);
        } catch (IOException e) {
            throw new IllegalStateException("config.ini can't be read", e);
        }
        properties = read;
        m_bCheckNetwork = !"0".equals(getProperty("CheckNetwork", "1"));
    }

    public String getProperty(String key, String defaultValue) {
        return properties.getProperty(key, defaultValue);
    }
}
