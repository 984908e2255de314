/*
 * Builds a query string for a URL from the install id, app name, reference and version given at
 * construction, plus a fixed platform value. appendToUrl gathers the non-empty values into a map
 * and then appends each parameter whose key is not already in the URL.
 */
package uk.co.elririx.cphelpers.objects;

import java.util.HashMap;
import java.util.Map;

import uk.co.elririx.cphelpers.StringHelper;

public class NetTracker {


    String InstallId;
    String AppName;
    String WelderRef;
    String Version;

    public NetTracker(String installId, String appName, String welderRef, String version) {
        this.InstallId = installId;
        this.AppName = appName;
        this.WelderRef = welderRef;
        this.Version = version;
    }

    public String appendToUrl(String url) {
        // Each key includes its trailing '=', so one contains check on the URL finds an existing
        // parameter of that name anywhere in the text.
        Map<String, String> params = new HashMap<>();
        params.put("platform=", "ANDROID");
        if (!StringHelper.isNullOrEmpty(this.InstallId)) {
            params.put("installid=", this.InstallId);
        }
        if (!StringHelper.isNullOrEmpty(this.AppName)) {
            params.put("app=", this.AppName);
        }
        if (!StringHelper.isNullOrEmpty(this.WelderRef)) {
            params.put("welder=", this.WelderRef);
        }
        if (!StringHelper.isNullOrEmpty(this.Version)) {
            params.put("version=", this.Version);
        }


        // HashMap gives no set order, so the appended parameters may come out in any order.
        for (String k : params.keySet()) {
            // The separator is chosen again for each parameter: the first one added to a URL
            // without '?' gets '?', and later ones get '&', e.g. "x/a" becomes
            // "x/a?platform=ANDROID&app=Foo".
            String sep = "?";
            if (url.contains("?")) {
                sep = "&";
            }
            if (!url.contains(k)) {
                url += String.format("%s%s%s", sep, k, params.get(k));
            }
        }
        return url;
    }
}
