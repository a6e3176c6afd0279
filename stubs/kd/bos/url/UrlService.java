// Stand-in for the hosting platform's URL service: the console's base URL from setting mc.domain.url.
package kd.bos.url;

public class UrlService {

    private UrlService() {
    }

    public static String getDomainContextUrl() {
        String url = System.getProperty("mc.domain.url", "http://127.0.0.1:" + System.getProperty("mc.api.port", "8080"));
        return url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
    }
}
