/*
 * Holds a set of settings as immutable fields and decides whether a link should leave the app.
 * isExternalUrl reads a URL's scheme and host through Uri, then applies forceInsidePatterns,
 * forceExternalPatterns and allowedHosts in a fixed order. matchesAny and matchesPath are the
 * shared static Regex helpers. fromHomeUrl builds a config with every rule collection empty; with
 * it, isExternalUrl reports only links whose scheme is not http or https as external.
 */
package app.bootstrap;

import android.net.Uri;

import kotlin.Result;
import kotlin.ResultKt;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.Regex;
import kotlin.text.StringsKt;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public final class BootstrapConfig {
    public final AppDownload appDownload;
    public final Set<String> allowedHosts;
    public final BridgeFeatures bridgeFeatures;
    public final List backRedirectRules;
    public final Map<String, String> backRedirectExactMap;
    public final List<Regex> disableBackPatterns;
    public final Set<String> disableBackUrls;
    public final List<Regex> disableLoaderPatterns;
    public final Set<String> disableLoaderUrls;
    /**
     * Searched anywhere in the full URL string; a hit sends an http(s) link outside unless
     * forceInsidePatterns also hits.
     */
    public final List<Regex> forceExternalPatterns;
    /**
     * Searched anywhere in the full URL string; a hit keeps an http(s) link inside, and only the
     * scheme check comes before it.
     */
    public final List<Regex> forceInsidePatterns;
    public final String homeUrl;
    public final String mainDomain;
    public final List<QuickAction> quickActions;
    public final boolean pullToRefreshEnabled;
    public final String pushBindUrl;
    /** The JSON text this config was read from ("" for one made in code); not part of equals. */
    public String raw = "";
    /**
     * These three lists hold plain strings, not Regex objects, while matchesAny casts its elements
     * to Regex, so the pattern text must be compiled before it is passed there.
     */
    public static final List<String> trustedHosts;
    public static final List<String> allowedUrlPatterns;
    public static final List<String> externalSchemePatterns;

    static {
        trustedHosts = CollectionsKt.listOf( new String[]{"portal-alpha.example", "portal-beta.example", "games.portal-gamma.example", "portal-delta.example", "pg.eps.com.bd", "eps.com.bd", "sandbox.eps.com.bd", "epsbd.com", "portal-epsilon.example"});
        // Six of the seven entries use ([a-z0-9-]+\\.)* and so accept the bare domain plus any
        // chain of lowercase subdomains; the games. entry is tied to one host.
        allowedUrlPatterns = CollectionsKt.listOf( new String[]{"https?://([a-z0-9-]+\\.)*portal-alpha\\.example/.*", "https?://([a-z0-9-]+\\.)*portal-beta\\.example/.*", "https?://games\\.portal-gamma\\.example/.*", "https?://([a-z0-9-]+\\.)*portal-delta\\.example/.*", "https?://([a-z0-9-]+\\.)*eps\\.com\\.bd/.*", "https?://([a-z0-9-]+\\.)*epsbd\\.com/.*", "https?://([a-z0-9-]+\\.)*portal-epsilon\\.example/.*"});
        // Of the twelve entries, two match a custom non-http scheme outright; the other ten
        // require http or https.
        externalSchemePatterns = CollectionsKt.listOf( new String[]{"https?://(www\\.|m\\.)?facebook\\.com/.*", "https?://fb\\.com/.*", "https?://(www\\.|m\\.)?youtube\\.com/.*", "https?://youtu\\.be/.*", "https?://([a-z0-9-]+\\.)*youtube-nocookie\\.com/.*", "https?://wa\\.me/.*", "https?://(www\\.|web\\.|api\\.)?whatsapp\\.com/.*", "whatsapp://.*", "https?://t\\.me/.*", "https?://(www\\.)?telegram\\.me/.*", "https?://([a-z0-9-]+\\.)*telegram\\.org/.*", "tg://.*"});
    }

    /**
     * Only the collection fields and bridgeFeatures are null-checked; homeUrl, mainDomain,
     * pushBindUrl and appDownload may be null.
     */
    public BootstrapConfig(String homeUrl, String mainDomain, String pushBindUrl, Set<String> allowedHosts, List<Regex> forceExternalPatterns, List<Regex> forceInsidePatterns, List<Regex> disableBackPatterns, List<Regex> disableLoaderPatterns, List backRedirectRules, Set<String> disableBackUrls, Set<String> disableLoaderUrls, Map<String,String> backRedirectExactMap, List<QuickAction> quickActions, boolean pullToRefreshEnabled, BridgeFeatures bridgeFeatures, AppDownload appDownload) {
        // Each check throws with the parameter's name, so the collection fields and bridgeFeatures
        // can later be dereferenced without null tests, as isExternalUrl and hashCode do.
        Intrinsics.checkNotNullParameter(allowedHosts, "allowedHosts");
        Intrinsics.checkNotNullParameter(forceExternalPatterns, "forceExternalPatterns");
        Intrinsics.checkNotNullParameter(forceInsidePatterns, "forceInsidePatterns");
        Intrinsics.checkNotNullParameter(disableBackPatterns, "disableBackPatterns");
        Intrinsics.checkNotNullParameter(disableLoaderPatterns, "disableLoaderPatterns");
        Intrinsics.checkNotNullParameter(backRedirectRules, "backRedirectRules");
        Intrinsics.checkNotNullParameter(disableBackUrls, "disableBackUrls");
        Intrinsics.checkNotNullParameter(disableLoaderUrls, "disableLoaderUrls");
        Intrinsics.checkNotNullParameter(backRedirectExactMap, "backRedirectExactMap");
        Intrinsics.checkNotNullParameter(quickActions, "quickActions");
        Intrinsics.checkNotNullParameter(bridgeFeatures, "bridgeFeatures");
        this.homeUrl = homeUrl;
        this.mainDomain = mainDomain;
        this.pushBindUrl = pushBindUrl;
        this.allowedHosts = allowedHosts;
        this.forceExternalPatterns = forceExternalPatterns;
        this.forceInsidePatterns = forceInsidePatterns;
        this.disableBackPatterns = disableBackPatterns;
        this.disableLoaderPatterns = disableLoaderPatterns;
        this.backRedirectRules = backRedirectRules;
        this.disableBackUrls = disableBackUrls;
        this.disableLoaderUrls = disableLoaderUrls;
        this.backRedirectExactMap = backRedirectExactMap;
        this.quickActions = quickActions;
        this.pullToRefreshEnabled = pullToRefreshEnabled;
        this.bridgeFeatures = bridgeFeatures;
        this.appDownload = appDownload;
    }

    /** A config with this home and nothing else: no rules, no quick actions, pull-to-refresh on. */
    public static BootstrapConfig fromHomeUrl(String homeUrl) {
        // mainDomain is the empty string rather than null, pushBindUrl and appDownload are null,
        // and BridgeFeatures gets all four arguments false.
        return new BootstrapConfig(homeUrl, "", null, Collections.emptySet(), Collections.emptyList(), Collections.emptyList(), Collections.emptyList(), Collections.emptyList(), Collections.emptyList(), Collections.emptySet(), Collections.emptySet(), Collections.emptyMap(), Collections.emptyList(), true, new BridgeFeatures(false, false, false, false), null);
    }

    /** Whether any of these Regex patterns is found in the url's path (a missing path counts as "/"). */
    public static boolean matchesPath(List patterns, String url) {
        String path = Uri.parse(url).getPath();
        return matchesAny(patterns, path == null || path.isEmpty() ? "/" : path);
    }

    /**
     * Uses containsMatchIn, so a pattern hits anywhere in the input unless it carries its own ^
     * and $ anchors. Returns at the first hit, and returns false for an empty list.
     */
    public static boolean matchesAny(List list, String input) {
        if (list == null || !list.isEmpty()) {
            for (Regex regex : (List<Regex>) list) {
                if (regex.containsMatchIn(input)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Order of decisions: a scheme other than http or https, including no scheme, is external.
     * Then a forceInsidePatterns hit keeps the link in, and a forceExternalPatterns hit sends it
     * out. With no allowedHosts everything left stays inside. Otherwise the host must equal an
     * allowed entry, or be a subdomain of one, to stay inside. A URL that Uri.parse throws on
     * counts as inside.
     */
    public final boolean isExternalUrl(String url) {
        Object parsed;
        // A thrown parse error is captured as a Result.Failure instead of escaping; the cast below
        // maps it to null, and the method then returns false.
        try {
            parsed = Uri.parse(url);
        } catch (Throwable e) {
            parsed = ResultKt.createFailure(e);
        }
        Uri uri = (Uri) (parsed instanceof Result.Failure ? null : parsed);
        if (uri == null) {
            return false;
        } else {
            String scheme = uri.getScheme();
            String lowerCase;
            if (scheme != null) {
                lowerCase = scheme.toLowerCase(Locale.ROOT);
            } else {
                lowerCase = null;
            }

            String scheme2;
            if (lowerCase != null) {
                scheme2 = lowerCase;
            } else {
                scheme2 = "";
            }

            if (!scheme2.equals("http") && !scheme2.equals("https")) {
                return true;
            } else if (matchesAny(this.forceInsidePatterns, url)) {
                return false;
            } else if (matchesAny(this.forceExternalPatterns, url)) {
                return true;
            } else if (this.allowedHosts.isEmpty()) {
                return false;
            } else {
                String host = uri.getHost();
                String lowerCase2;
                if (host != null) {
                    lowerCase2 = host.toLowerCase(Locale.ROOT);
                } else {
                    lowerCase2 = null;
                }

                String hostName;
                if (lowerCase2 != null) {
                    hostName = lowerCase2;
                } else {
                    hostName = "";
                }

                // An http(s) URL whose host is missing or blank stays inside instead of being
                // judged against allowedHosts.
                if (StringsKt.isBlank(hostName)) {
                    return false;
                }

                // Fast path: compares the lowercased host with the entries exactly as stored, so
                // an entry with capitals or surrounding spaces can only match in the loop below.
                if (this.allowedHosts.contains(hostName)) {
                    return false;
                } else if (!this.allowedHosts.isEmpty()) {
                    Iterator iterator = this.allowedHosts.iterator();

                    while (true) {
                        if (!iterator.hasNext()) {
                            return true;
                        }

                        String s = ((String) iterator.next()).toLowerCase(Locale.ROOT);
                        String normalized = StringsKt.removePrefix(StringsKt.removePrefix(StringsKt.trim(s).toString(), "www."), "m.");
                        // The dot before normalized stops notexample.org from matching
                        // example.org. Blank entries are skipped, so no entry can match every host
                        // by being empty.
                        if (!StringsKt.isBlank(normalized) && (hostName.equals(normalized) || hostName.endsWith("." + normalized))) {
                            break;
                        }
                    }

                    // Reached only through the break, that is, when an entry matched; running out
                    // of entries returns true inside the loop.
                    return false;
                }

                return true;
            }
        }
    }

    /**
     * Compares every constructor field with the null-tolerant areEqual. Lists compare element by
     * element in order, while sets ignore order.
     */
    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        } else if (!(other instanceof BootstrapConfig)) {
            return false;
        } else {
            BootstrapConfig rules = (BootstrapConfig)other;
            if (!Intrinsics.areEqual(this.homeUrl, rules.homeUrl)) {
                return false;
            } else if (!Intrinsics.areEqual(this.mainDomain, rules.mainDomain)) {
                return false;
            } else if (!Intrinsics.areEqual(this.pushBindUrl, rules.pushBindUrl)) {
                return false;
            } else if (!Intrinsics.areEqual(this.allowedHosts, rules.allowedHosts)) {
                return false;
            } else if (!Intrinsics.areEqual(this.forceExternalPatterns, rules.forceExternalPatterns)) {
                return false;
            } else if (!Intrinsics.areEqual(this.forceInsidePatterns, rules.forceInsidePatterns)) {
                return false;
            } else if (!Intrinsics.areEqual(this.disableBackPatterns, rules.disableBackPatterns)) {
                return false;
            } else if (!Intrinsics.areEqual(this.disableLoaderPatterns, rules.disableLoaderPatterns)) {
                return false;
            } else if (!Intrinsics.areEqual(this.backRedirectRules, rules.backRedirectRules)) {
                return false;
            } else if (!Intrinsics.areEqual(this.disableBackUrls, rules.disableBackUrls)) {
                return false;
            } else if (!Intrinsics.areEqual(this.disableLoaderUrls, rules.disableLoaderUrls)) {
                return false;
            } else if (!Intrinsics.areEqual(this.backRedirectExactMap, rules.backRedirectExactMap)) {
                return false;
            } else if (!Intrinsics.areEqual(this.quickActions, rules.quickActions)) {
                return false;
            } else if (this.pullToRefreshEnabled != rules.pullToRefreshEnabled) {
                return false;
            } else if (!Intrinsics.areEqual(this.bridgeFeatures, rules.bridgeFeatures)) {
                return false;
            } else if (!Intrinsics.areEqual(this.appDownload, rules.appDownload)) {
                return false;
            } else {
                return true;
            }
        }
    }

    @Override
    public final int hashCode() {
        // Null homeUrl, mainDomain, pushBindUrl and appDownload hash as 0; fields fold in with factor 31 in
        // declaration order.
        int prefix = (((this.homeUrl == null ? 0 : this.homeUrl.hashCode()) * 31 + (this.mainDomain == null ? 0 : this.mainDomain.hashCode())) * 31 + (this.pushBindUrl == null ? 0 : this.pushBindUrl.hashCode())) * 31;
        // raw stays out of the hash just as it stays out of equals, so configs that equals calls
        // equal always hash alike.
        return (this.appDownload == null ? 0 : this.appDownload.hashCode()) + ((this.bridgeFeatures.hashCode() + ((Boolean.hashCode(this.pullToRefreshEnabled) + ((this.quickActions.hashCode() + ((this.backRedirectExactMap.hashCode() + ((this.disableLoaderUrls.hashCode() + ((this.disableBackUrls.hashCode() + ((this.backRedirectRules.hashCode() + ((this.disableLoaderPatterns.hashCode() + ((this.disableBackPatterns.hashCode() + ((this.forceInsidePatterns.hashCode() + ((this.forceExternalPatterns.hashCode() + ((this.allowedHosts.hashCode() + prefix) * 31)) * 31)) * 31)) * 31)) * 31)) * 31)) * 31)) * 31)) * 31)) * 31)) * 31)) * 31);
    }

    @Override
    public final String toString() {
        // Prints every constructor field; the pattern lists print through each element's own
        // toString.
        return (new StringBuilder()).append("BootstrapConfig(homeUrl=").append(this.homeUrl).append(", mainDomain=").append(this.mainDomain).append(", pushBindUrl=").append(this.pushBindUrl).append(", allowedHosts=").append(this.allowedHosts).append(", forceExternalPatterns=").append(this.forceExternalPatterns).append(", forceInsidePatterns=").append(this.forceInsidePatterns).append(", disableBackPatterns=").append(this.disableBackPatterns).append(", disableLoaderPatterns=").append(this.disableLoaderPatterns).append(", backRedirectRules=").append(this.backRedirectRules).append(", disableBackUrls=").append(this.disableBackUrls).append(", disableLoaderUrls=").append(this.disableLoaderUrls).append(", backRedirectExactMap=").append(this.backRedirectExactMap).append(", quickActions=").append(this.quickActions).append(", pullToRefreshEnabled=").append(this.pullToRefreshEnabled).append(", bridgeFeatures=").append(this.bridgeFeatures).append(", appDownload=").append(this.appDownload).append(')').toString();
    }

}
