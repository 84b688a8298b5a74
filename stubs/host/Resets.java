/*
 * Host glue: Robolectric runs the @Resetter methods only of shadows that a shadow provider names,
 * and keeps a sandbox's static state between tests. This provider runs the @Resetter of every
 * shadow listed in robolectric.properties after each test, so each test's engine starts afresh.
 */
package host;

import org.robolectric.annotation.Resetter;
import org.robolectric.internal.ClassTracker;
import org.robolectric.internal.ShadowProvider;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.Properties;

public class Resets implements ShadowProvider {

	@Override
	public void reset(ClassTracker classTracker) {
		Properties config = new Properties();
		try (InputStream in = Resets.class.getResourceAsStream("/robolectric.properties")) {
			config.load(in);
			for (String name : config.getProperty("shadows").split(",")) {
				for (Method m : Class.forName(name.trim()).getDeclaredMethods()) {
					if (m.isAnnotationPresent(Resetter.class)) {
						m.setAccessible(true);
						m.invoke(null);
					}
				}
			}
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	public String[] getProvidedPackageNames() {
		return new String[0];
	}

	@Override
	public Collection<Map.Entry<String, String>> getShadows() {
		return Collections.emptyList();
	}
}
