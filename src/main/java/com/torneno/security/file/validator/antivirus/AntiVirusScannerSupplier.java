/*
 * Chooses the scanner per call: when the cluster-wide toggle is enabled get() returns the
 * cluster-wide scanner, otherwise the ClamAV one.
 */
package com.torneno.security.file.validator.antivirus;

import com.torneno.features.FeatureToggleClient;
import com.torneno.security.file.validator.antivirus.clamav.ClamAvScanner;
import com.torneno.security.file.validator.antivirus.clusterwide.ClusterWideAvScanner;

public class AntiVirusScannerSupplier {

    /**
     * AntiVirusClientSpringConfig reuses this constant to declare the toggle, so both sides share
     * one name.
     */
    public static final String CLUSTER_WIDE_AV_ENABLED_TOGGLE = "ae.scalable-web-app.cluster-wide-av.webapp.enabled";

    private final FeatureToggleClient featureToggleClient;
    private final ClamAvScanner clamAvScanner;
    private final ClusterWideAvScanner clusterWideAvScanner;

    public AntiVirusScannerSupplier(FeatureToggleClient featureToggleClient,
                                    ClamAvScanner clamAvScanner,
                                    ClusterWideAvScanner clusterWideAvScanner) {
        this.featureToggleClient = featureToggleClient;
        this.clamAvScanner = clamAvScanner;
        this.clusterWideAvScanner = clusterWideAvScanner;
    }

    /**
     * Evaluated on every call and never cached, so changing the toggle switches scanners for the
     * next scan without rebuilding this bean.
     */
    public AntiVirusScanner get() {
        if (featureToggleClient.isFeatureEnabled(CLUSTER_WIDE_AV_ENABLED_TOGGLE)) {
            return clusterWideAvScanner;
        }

        return clamAvScanner;
    }
}
