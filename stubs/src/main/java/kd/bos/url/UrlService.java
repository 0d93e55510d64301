/* Stand-in for the host class kd.bos.url.UrlService: the address the application is served at (system property "domain.contextUrl"). */
package kd.bos.url;

public class UrlService {

    public static String getDomainContextUrl() {
        return System.getProperty("domain.contextUrl", "http://localhost:8080");
    }
}
