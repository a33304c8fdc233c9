/*
 * Turns the JSON body of a successful scan response into an immutable virus verdict and an
 * optional virus identifier; the scanner calls fromJson once per response.
 */
package com.torneno.security.file.validator.antivirus.clusterwide;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.Map;

public final class ClusterWideAvResult {
    private static final Gson GSON = new GsonBuilder().create();
    private static final String CONTAINS_VIRUS_KEY = "contains_virus";
    private static final String METADATA_KEY = "metadata";
    private static final String VIRUS_IDENTIFIER_KEY = "virus_identifier";

    private final boolean containsVirus;
    private final String virusIdentifier;

    private ClusterWideAvResult(boolean containsVirus, String virusIdentifier) {
        this.containsVirus = containsVirus;
        this.virusIdentifier = virusIdentifier;
    }

    public static ClusterWideAvResult fromJson(String jsonResponse) {
        @SuppressWarnings("unchecked")
        Map<String, Object> result = GSON.fromJson(jsonResponse, Map.class);

        // The cast and unboxing throw if "contains_virus" is missing, null or not a JSON boolean,
        // and a null or empty body leaves result null; the scanner catches any such exception and
        // reports a parse failure.
        boolean containsVirus = (Boolean) result.get(CONTAINS_VIRUS_KEY);
        @SuppressWarnings("unchecked")
        Map<String, Object> metadata = (Map<String, Object>) result.get(METADATA_KEY);
        // A missing metadata object or identifier gives null, which the scanner replaces with its
        // default identifier.
        String virusIdentifier = metadata != null ? (String) metadata.get(VIRUS_IDENTIFIER_KEY) : null;
        return new ClusterWideAvResult(containsVirus, virusIdentifier);
    }

    public boolean containsVirus() {
        return containsVirus;
    }

    public String getVirusIdentifier() {
        return virusIdentifier;
    }

}
