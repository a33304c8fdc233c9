/*
 * Replaces the embedded-interface allowed origin list with the given origins when execute runs.
 */
package com.torneno.security.cors;

import com.torneno.suite.cfg.ConfigurationFactory;
import com.torneno.suite.cfg.EmbeddedInterfaceConfiguration;
import com.torneno.suiteapi.expression.Writer;

import java.util.List;
import java.util.TreeSet;

public class UpdateCorsOriginsWriter implements Writer {

	private List<String> origins;

	public UpdateCorsOriginsWriter(List<String> newOrigins) {
		origins = newOrigins;
	}

	public void execute() {
		EmbeddedInterfaceConfiguration embeddedConfig = ConfigurationFactory.getConfiguration(EmbeddedInterfaceConfiguration.class);
		// The TreeSet drops duplicates and sorts the origins before storing; the stored list
		// reference is read only here.
		embeddedConfig.setAllowedOriginList(new TreeSet<>(origins));
	}
}
