/*
 * Checks how FeatureToggleClient decides a toggle. A toggle starts from its definition's default,
 * and an entry of the same name in conf/features.properties under the settings home overrides it.
 * The file is written first, and the configuration is built while the home property points at the
 * temporary folder. The client gets suppliers for the definitions and for that configuration.
 * Afterwards the file is rewritten, which shows that edits are picked up without building a new
 * configuration.
 */
package com.torneno.features;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.torneno.common.config.ConfigurationLoader;
import com.torneno.features.internal.FeatureToggleDefinition;
import com.torneno.suite.cfg.FeatureToggleConfiguration;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** A toggle is on or off by its definition's default, unless a setting of the same name says otherwise. */
public class FeatureToggleClientTest {
  @Rule
  public TemporaryFolder home = new TemporaryFolder();

  @Test
  public void definitionDefaultUnlessSettingOverrides() throws Exception {
    File settings = new File(home.getRoot(), "conf/features.properties");
    settings.getParentFile().mkdirs();
    Files.write(settings.toPath(), "test.on-by-default=false\n".getBytes(StandardCharsets.UTF_8));

    // The home property is only needed while the configuration is constructed. The finally block
    // puts back the previous value, or clears it, so the JVM is left as it was.
    String previous = System.setProperty(ConfigurationLoader.HOME_PROPERTY, home.getRoot().getAbsolutePath());
    FeatureToggleConfiguration config;
    try {
      config = new FeatureToggleConfiguration();
    } finally {
      if (previous == null) {
        System.clearProperty(ConfigurationLoader.HOME_PROPERTY);
      } else {
        System.setProperty(ConfigurationLoader.HOME_PROPERTY, previous);
      }
    }
    List<FeatureToggleDefinition> definitions = Arrays.asList(
        new FeatureToggleDefinition("test.on-by-default", true),
        new FeatureToggleDefinition("test.also-on", true),
        new FeatureToggleDefinition("test.off-by-default", false));
    // The lambda needs an effectively final local, and config is assigned inside the try.
    final FeatureToggleConfiguration settingsConfig = config;
    FeatureToggleClient client = new FeatureToggleClient(() -> definitions, () -> settingsConfig);

    assertFalse(client.isFeatureEnabled("test.on-by-default"));
    assertTrue(client.isFeatureEnabled("test.also-on"));
    assertFalse(client.isFeatureEnabled("test.off-by-default"));
    // A name with no definition is off, even though no setting names it.
    assertFalse(client.isFeatureEnabled("test.undefined"));

    Files.write(settings.toPath(), "# changed\ntest.off-by-default=true\n".getBytes(StandardCharsets.UTF_8));
    assertTrue(client.isFeatureEnabled("test.off-by-default"));
    // The rewritten file no longer names test.on-by-default, so the earlier false is dropped and
    // the definition's default of true applies again.
    assertTrue(client.isFeatureEnabled("test.on-by-default"));
  }
}
