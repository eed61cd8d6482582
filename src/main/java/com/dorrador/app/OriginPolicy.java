/*
 * Pure URL and string checks that gate WebView features. trusted accepts only https URLs with no
 * user info, on the default port, whose host is the portal or the WebView asset-loader host;
 * sameOrigin compares the hosts of two URLs that both pass it. bridgeAllowed also requires a
 * top-level frame, and mediaAllowed permits only audio and video capture. safeFilename returns the
 * name unchanged, or null when it is empty, over 180 characters, a dot entry, or contains a slash,
 * backslash or NUL.
 */
package com.dorrador.app;

import java.net.URI;

/** Small pure-Java policy helpers. */
final class OriginPolicy {
    static boolean trusted(String value) {
        try {
            URI uri = new URI(value);
            // A null or unparsable value throws inside the try and is reported as false.
            if (!"https".equalsIgnoreCase(uri.getScheme()) || uri.getRawUserInfo() != null) return false;
            if (uri.getPort() != -1 && uri.getPort() != 443) return false;
            String host = uri.getHost();
            return "portal.example".equalsIgnoreCase(host)
                || "appassets.androidplatform.net".equalsIgnoreCase(host);
        } catch (Exception ignored) { return false; }
    }

    static boolean sameOrigin(String left, String right) {
        if (!trusted(left) || !trusted(right)) return false;
        try { return new URI(left).getHost().equalsIgnoreCase(new URI(right).getHost()); }
        catch (Exception ignored) { return false; }
    }

    static boolean bridgeAllowed(String frame, String top, boolean topLevelFrame) {
        return topLevelFrame && sameOrigin(frame, top);
    }

    static boolean mediaAllowed(String frame, String top, String[] resources) {
        if (!sameOrigin(frame, top) || resources == null || resources.length == 0) return false;
        for (String resource : resources) {
            if (!"android.webkit.resource.AUDIO_CAPTURE".equals(resource)
                && !"android.webkit.resource.VIDEO_CAPTURE".equals(resource)) return false;
        }
        return true;
    }

    static String safeFilename(String value) {
        if (value == null || value.isEmpty() || value.length() > 180
            || value.equals(".") || value.equals("..")
            || value.contains("/") || value.contains("\\") || value.indexOf('\0') >= 0) return null;
        return value;
    }
}
