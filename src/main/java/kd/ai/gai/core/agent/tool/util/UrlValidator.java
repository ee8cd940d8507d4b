/*
 * Accepts only URLs that java.net.URI parses with an http or https scheme in any case and a host;
 * null, blank or whitespace-padded input is rejected.
 */
package kd.ai.gai.core.agent.tool.util;

import java.net.URI;

/**
 * URL 校验：http/https 协议、带主机名、可解析的 URL
 */
public class UrlValidator {

    public static boolean isValidUrl(String url) {
        if (url == null || url.trim().isEmpty() || !url.equals(url.trim())) {
            return false;
        }
        try {
            URI uri = new URI(url);
            String scheme = uri.getScheme();
            return ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)) && uri.getHost() != null;
        } catch (Exception e) {
            return false;
        }
    }
}
