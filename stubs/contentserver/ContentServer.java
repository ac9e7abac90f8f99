/*
 * Builds id lookup maps from the JSON data once in the constructor, then answers each request in
 * handle, which is synchronized, so the in-memory state changes one request at a time. route picks
 * a reply by path. For .spr scripts, ajax handles account creation first and requires a matching
 * e-mail and auth key for everything else. It then answers the library-wide methods, and only
 * after that demands a guide that exists and belongs to the account's library. A body whose
 * Content-Type starts with video/ is kept in upload for the videoAnswer call of that same request.
 */
package contentserver;

import com.solvoto.paid_retrieve_prod_2743.auth.encryption.CryptoHelper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the content server, which cannot be had here. It serves the app's guide endpoint
 * (http://127.0.0.1:&lt;port&gt;/guide) from content-server.json beside it: accounts and their
 * libraries, guides with pages, search with paging, related content, view counts, assessments, and
 * the media, caption, image, file and certificate URLs its answers point at. Every answer is
 * computed from that data and the request; what requests change (device accounts, linked
 * libraries, views, assessment answers, recorded answers' names and sizes, login links) is kept in
 * memory while it runs. Requests that come through the JVM's http proxy setting (absolute URI,
 * e.g. caption files on &lt;bucket&gt;.s3.amazonaws.com) are answered by their path.
 */
public class ContentServer implements HttpHandler {

    // the exact text the app matches for an empty list
    private static final String EMPTY_LIST = "{\"list\": [\n]}";
    private static final String[] CAPTION_SUFFIXES = {".xml", "_es.xml", "_de.xml", "_fr.xml"};
    private static final String[] LANGUAGES = {"en", "es", "de", "fr"};
    private static final int MISSING_REQUIRED_INFORMATION = 1, GENERATED = 3, CERTIFICATION = 3;
    private static final int LOGIN_LINK_SECONDS = 65;
    // an ISO media file header: enough for the player stand-ins, which never decode it
    private static final byte[] MP4 = {0, 0, 0, 24, 'f', 't', 'y', 'p', 'i', 's', 'o', 'm', 0, 0, 2, 0, 'i', 's', 'o', 'm', 'm', 'p', '4', '1'};

    private final HttpServer server;
    private final ExecutorService executor;
    private final String host;
    private final String base;
    private final JSONObject data;
    private final List<JSONObject> accounts = new ArrayList<>();
    private final Map<Integer, JSONObject> libraries = new LinkedHashMap<>();
    private final Map<Integer, JSONObject> guides = new LinkedHashMap<>();
    private final Map<Integer, JSONObject> pages = new HashMap<>();
    private final Map<Integer, JSONObject> questions = new HashMap<>();
    private final Map<Integer, Integer> libraryOfGuide = new HashMap<>();
    private final Map<String, JSONObject> userAssessments = new HashMap<>();
    private final Map<String, JSONObject> loginLinks = new HashMap<>();
    private final SecureRandom random = new SecureRandom();
    private int nextUserId = 1000;
    private int nextUserAssessmentId = 700;
    // the body of the request being handled, when it is not a form
    private byte[] upload = new byte[0];

    /**
     * Serves the data file shipped beside this class.
     */
    public static ContentServer start(int port) throws IOException {
        try (InputStream in = ContentServer.class.getResourceAsStream("/contentserver/content-server.json")) {
            return start(port, new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    /**
     * Serves the given data; "{base}" in it stands for http://127.0.0.1:&lt;port&gt;/guide.
     */
    public static ContentServer start(int port, String dataJson) throws IOException {
        return new ContentServer(port, dataJson);
    }

    public static void main(String[] args) throws IOException {
        start(8089);
        System.out.println("Content server stand-in listening on http://127.0.0.1:8089/guide");
    }

    private ContentServer(int port, String dataJson) throws IOException {
        host = "127.0.0.1:" + port;
        base = "http://" + host + "/guide";
        try {
            data = new JSONObject(dataJson.replace("{base}", base));
            JSONArray list = data.getJSONArray("accounts");
            for (int i = 0; i < list.length(); i++) {
                accounts.add(list.getJSONObject(i));
            }
            list = data.getJSONArray("libraries");
            for (int i = 0; i < list.length(); i++) {
                JSONObject library = list.getJSONObject(i);
                libraries.put(library.getInt("id"), library);
                for (JSONObject shelf : each(library.getJSONArray("shelves"))) {
                    JSONArray ids = shelf.getJSONArray("guides");
                    for (int j = 0; j < ids.length(); j++) {
                        libraryOfGuide.put(ids.getInt(j), library.getInt("id"));
                    }
                }
            }
            for (JSONObject guide : each(data.getJSONArray("guides"))) {
                guides.put(guide.getInt("id"), guide);
                for (JSONObject page : each(guide.getJSONArray("pages"))) {
                    pages.put(page.getInt("id"), page.put("guide", guide.getInt("id")));
                }
                if (guide.has("assessment")) {
                    for (JSONObject question : each(guide.getJSONObject("assessment").getJSONArray("questions"))) {
                        questions.put(question.getInt("id"), question);
                    }
                }
            }
        } catch (JSONException e) {
            throw new IOException("content server data does not parse", e);
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        // one root context, so proxied requests for other hosts are routed by their path too
        server.createContext("/", this);
        executor = Executors.newCachedThreadPool();
        server.setExecutor(executor);
        server.start();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    @Override
    public synchronized void handle(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            byte[] body = exchange.getRequestBody().readAllBytes();
            boolean form = !String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type")).startsWith("video/");
            upload = form ? new byte[0] : body;
            reply = route(exchange.getRequestURI().getPath(), parameters(exchange.getRequestURI().getRawQuery(), form ? body : new byte[0]));
        } catch (Exception e) {
            reply = new Reply(500, "text/plain", String.valueOf(e));
        }
        exchange.getResponseHeaders().set("Content-Type", reply.type);
        exchange.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
        exchange.getResponseBody().write(reply.body);
        exchange.close();
    }

    private Reply route(String path, Map<String, String> p) throws Exception {
        Matcher m;
        if ((m = Pattern.compile("/guide/(\\w+)\\.spr").matcher(path)).matches()) {
            return new Reply(200, "application/json", ajax(m.group(1), p.getOrDefault("method", ""), p));
        } else if ((m = Pattern.compile("/guide/media/(p\\d+|q\\d+|tutorial)(-640\\.mp4|-800\\.mp4|\\.xml|_es\\.xml|_de\\.xml|_fr\\.xml)").matcher(path)).matches()) {
            return media(m.group(1), m.group(2));
        } else if ((m = Pattern.compile("/guide/images/([0-9A-Fa-f]{6})\\.png").matcher(path)).matches()) {
            return new Reply(200, "image/png", png(Integer.parseInt(m.group(1), 16)));
        } else if ((m = Pattern.compile("/guide/files/(\\d+)/(\\d+)/[^/]+").matcher(path)).matches() && pages.containsKey(Integer.valueOf(m.group(1)))) {
            JSONArray files = pages.get(Integer.valueOf(m.group(1))).optJSONArray("files");
            int index = Integer.parseInt(m.group(2));
            if (files != null && index < files.length()) {
                return new Reply(200, "text/plain", fileContent(pages.get(Integer.valueOf(m.group(1))), files.getJSONArray(index)));
            }
        } else if ((m = Pattern.compile("/guide/certificate/(\\d+)\\.pdf").matcher(path)).matches()) {
            return certificate(Integer.parseInt(m.group(1)));
        } else if ((m = Pattern.compile("/guide/store/(\\d+)").matcher(path)).matches() && guides.containsKey(Integer.valueOf(m.group(1)))) {
            JSONObject guide = guides.get(Integer.valueOf(m.group(1)));
            return html(guide.getString("title"), String.format("<img src=\"%s\"/><p>%s</p>", coverUrl(guide), guide.optString("description")));
        } else if (path.equals("/guide/index.html")) {
            StringBuilder list = new StringBuilder("<ul>");
            for (JSONObject guide : guides.values()) {
                list.append(String.format("<li><a href=\"%s/store/%d\">%s</a></li>", base, guide.getInt("id"), guide.getString("title")));
            }
            return html("Knowledge", list.append("</ul>").toString());
        } else if (loginLinks.containsKey(path.substring(1))) {
            return loginLinkPage(loginLinks.get(path.substring(1)));
        }
        return new Reply(404, "text/plain", "Not found: " + path);
    }

    // Ajax answers

    private String ajax(String script, String method, Map<String, String> p) throws Exception {
        if (script.equals("ModernAccountAjax") && method.equals("account")) {
            return account(p).toString();
        }
        JSONObject account = null;
        for (JSONObject candidate : accounts) {
            if (candidate.getString("email").equalsIgnoreCase(p.getOrDefault("email", "")) && candidate.getString("authKey").equals(p.get("authKey"))) {
                account = candidate;
            }
        }
        if (account == null) {
            return error(401, "Unknown e-mail or auth key.").toString();
        }
        switch (script + "." + method) {
            case "ModernLibraryAjax.library":
                return o("shelves", shelves(account, flag(p, "composite", false))).toString();
            case "ModernLibraryAjax.search":
                return paged(searchLibrary(account, p), p).toString();
            case "ModernLibraryAjax.sites":
                JSONObject sites = new JSONObject();
                for (JSONObject library : libraries.values()) {
                    if (library.has("sitePrefix") && library.getInt("id") != account.getInt("libId")) {
                        sites.put(library.getString("name"), library.getString("sitePrefix"));
                    }
                }
                return sites.toString();
            case "ModernLibraryAjax.connectLibrary":
                return connectLibrary(account, p).toString();
            case "ModernStoreSearchAjax.searchAllStoreContent":
                List<JSONObject> hits = new ArrayList<>();
                for (JSONObject guide : guides.values()) {
                    hits.addAll(search(guide, p, true));
                }
                return paged(hits, p).toString();
            case "ModernLibraryAjax.relatedContent":
                // one guide's related content is answered whatever guideId is (0: no current guide)
                if (p.containsKey("specificGuideId")) {
                    JSONObject specific = guides.get(number(p, "specificGuideId", 0));
                    return specific == null ? error(404, "Guide " + p.get("specificGuideId") + " no longer exists.").toString()
                            : relatedContent(specific, flag(p, "withPromo", false)).toString();
                }
                break;
            case "ModernSearchAjax.searchTranscript":
                // any guide held here, a store guide too, from that page's lines
                return searchTranscript(pages.get(number(p, "pageId", 0)), p.getOrDefault("query", "")).toString();
            case "TokenLogin.url":
                if (flag(p, "library", false)) {
                    return loginLink(account, null, 0);
                }
        }
        // the rest concern one guide, which must exist and be in the account's library
        int guideId = number(p, script.equals("ModernLibraryAjax") ? "guideId" : "bookId", 0);
        JSONObject guide = guides.get(guideId);
        if (guide == null) {
            return error(404, "Guide " + guideId + " no longer exists.").toString();
        }
        if (!Integer.valueOf(account.getInt("libId")).equals(libraryOfGuide.get(guideId))) {
            return accessFailed(guide).toString();
        }
        switch (script + "." + method) {
            case "ModernPageAjax.toc":
                if (guide.getJSONArray("pages").length() == 0) {
                    return EMPTY_LIST;
                }
                JSONArray toc = new JSONArray();
                for (JSONObject page : each(guide.getJSONArray("pages"))) {
                    toc.put(o("pageId", page.getInt("id"), "title", page.getString("title"), "bookmarks", bookmarks(page)));
                }
                return toc.toString();
            case "ModernPageAjax.page":
                JSONObject page = pages.get(number(p, "pageId", 0));
                // a page of any guide of the account's library, as a related search's match opens it
                if (page == null || !libraryOfGuide.get(guideId).equals(libraryOfGuide.get(page.getInt("guide")))) {
                    return error(404, "Page " + p.get("pageId") + " no longer exists.").toString();
                }
                return page(page).toString();
            case "ModernCoverPageAjax.cover":
                return cover(guide).toString();
            case "ModernContentIndexAjax.contentIndex":
                return contentIndex(guide);
            case "ModernSearchAjax.search":
                return new JSONArray(search(guide, p, false)).toString();
            case "ModernLibraryAjax.relatedContent":
                JSONArray related = new JSONArray();
                for (int id : ints(guide.optJSONArray("related"))) {
                    related.put(relatedContent(guides.get(id), flag(p, "withPromo", false)));
                }
                return related.toString();
            case "ModernLibraryAjax.searchRelatedContent":
                List<JSONObject> relatedHits = new ArrayList<>();
                for (int id : ints(guide.optJSONArray("related"))) {
                    relatedHits.addAll(search(guides.get(id), p, true));
                }
                return paged(relatedHits, p).toString();
            case "EvmJson.":
                return evm(account, guide, number(p, "views", 0)).toString();
            case "TokenLogin.url":
                return loginLink(account, guide, number(p, "pageId", 0));
            case "AssessmentUserAjax.assessment":
            case "AssessmentUserAjax.resetAssessment":
            case "AssessmentUserAjax.submitAssessment":
            case "AssessmentUserAjax.answer":
            case "AssessmentUserAjax.certificationAttributes":
            case "AssessmentUserAjax.videoAnswer":
                return assessment(account, guide, method, p).toString();
        }
        return error(400, "Unknown request " + script + " method " + method + ".").toString();
    }

    /**
     * Finds the account for an e-mail (in the remote library when a prefix is given), or makes a
     * device account in the library of a known control code unless preventCreate.
     */
    private JSONObject account(Map<String, String> p) throws JSONException {
        String email = p.getOrDefault("email", "");
        String prefix = p.getOrDefault("remoteLibUrlPrefix", "");
        JSONObject remoteLibrary = null;
        for (JSONObject library : libraries.values()) {
            if (prefix.length() > 0 && prefix.equalsIgnoreCase(library.optString("sitePrefix"))) {
                remoteLibrary = library;
            }
        }
        for (JSONObject account : accounts) {
            if (email.length() > 0 && account.getString("email").equalsIgnoreCase(email)
                    && (prefix.isEmpty() || remoteLibrary != null && remoteLibrary.getInt("id") == account.getInt("libId"))) {
                return accountAnswer(account);
            }
        }
        if (prefix.length() > 0) {
            return o("success", false, "error", "No account " + email + " in the remote library " + prefix + ".");
        }
        JSONObject controlCodes = data.getJSONObject("controlCodes");
        if (!controlCodes.has(p.getOrDefault("cc", ""))) {
            return o("success", false, "error", "Unknown control code.");
        }
        if (flag(p, "preventCreate", false)) {
            return o("success", false, "error", email.isEmpty() ? "No account for this device." : "No account for " + email + ".");
        }
        int userId = nextUserId++;
        JSONObject account = o("email", email.isEmpty() ? "device-" + userId + "@devices.test" : email,
                "authKey", String.format("%016x", random.nextLong()), "userId", userId, "libId", controlCodes.getInt(p.get("cc")));
        accounts.add(account);
        return accountAnswer(account);
    }

    private JSONObject accountAnswer(JSONObject account) throws JSONException {
        return o("success", true, "email", account.getString("email"), "authKey", account.getString("authKey"),
                "userId", account.getInt("userId"), "libId", account.getInt("libId"));
    }

    /**
     * The account's library; with composite, the shelves of the remote libraries it has linked,
     * whose guides carry the remote prefix and user name.
     */
    private JSONArray shelves(JSONObject account, boolean composite) throws JSONException {
        JSONArray shelves = new JSONArray();
        addShelves(shelves, libraries.get(account.getInt("libId")), null);
        if (composite) {
            for (JSONObject link : each(account.optJSONArray("links"))) {
                addShelves(shelves, libraries.get(link.getInt("libId")), link.getString("username"));
            }
        }
        return shelves;
    }

    private void addShelves(JSONArray shelves, JSONObject library, String remoteUsername) throws JSONException {
        for (JSONObject shelf : each(library.getJSONArray("shelves"))) {
            JSONArray guideList = new JSONArray();
            for (int id : ints(shelf.getJSONArray("guides"))) {
                JSONObject guide = guides.get(id);
                JSONObject entry = o("bookId", id, "order", guideList.length() + 1, "title", guide.getString("title"), "coverUrl", coverUrl(guide));
                if (remoteUsername != null) {
                    entry.put("remoteLibUrlPrefix", library.getString("sitePrefix")).put("remoteUsername", remoteUsername);
                }
                guideList.put(entry);
            }
            shelves.put(o("name", shelf.getString("name"), "order", shelves.length() + 1, "guides", guideList));
        }
    }

    private List<JSONObject> searchLibrary(JSONObject account, Map<String, String> p) throws JSONException {
        String shelfName = p.getOrDefault("shelf", "");
        boolean allShelves = shelfName.isEmpty() || shelfName.equalsIgnoreCase("All Knowledge");
        Set<Integer> ids = new LinkedHashSet<>();
        for (JSONObject shelf : each(shelves(account, flag(p, "composite", false)))) {
            if (allShelves || shelf.getString("name").equalsIgnoreCase(shelfName)) {
                for (JSONObject guide : each(shelf.getJSONArray("guides"))) {
                    ids.add(guide.getInt("bookId"));
                }
            }
        }
        List<JSONObject> hits = new ArrayList<>();
        for (int id : ids) {
            hits.addAll(search(guides.get(id), p, true));
        }
        return hits;
    }

    /**
     * Decrypts the remote site prefix, user name and password, and links that remote library to
     * the account when they match one of its accounts.
     */
    private JSONObject connectLibrary(JSONObject account, Map<String, String> p) throws JSONException {
        String username, password, sitePrefix;
        try {
            CryptoHelper crypto = new CryptoHelper();
            username = crypto.decrypt(p.getOrDefault("run", ""));
            password = crypto.decrypt(p.getOrDefault("rpw", ""));
            sitePrefix = crypto.decrypt(p.getOrDefault("rsp", ""));
        } catch (Exception e) {
            return o("success", false, "hasError", true, "error", "The credentials could not be read.");
        }
        for (JSONObject remote : accounts) {
            JSONObject library = libraries.get(remote.getInt("libId"));
            if (sitePrefix.equalsIgnoreCase(library.optString("sitePrefix")) && remote.getString("email").equalsIgnoreCase(username)
                    && password.equals(remote.optString("password", null))) {
                if (!account.has("links")) {
                    account.put("links", new JSONArray());
                }
                boolean linked = false;
                for (JSONObject link : each(account.getJSONArray("links"))) {
                    linked |= link.getInt("libId") == library.getInt("id");
                }
                if (!linked) {
                    account.getJSONArray("links").put(o("libId", library.getInt("id"), "username", remote.getString("email")));
                }
                return o("success", true, "libId", library.getInt("id"), "name", library.getString("name"));
            }
        }
        return o("success", false, "hasError", true, "error", "The site, e-mail or password is not correct.");
    }

    private JSONObject page(JSONObject page) throws JSONException {
        JSONArray media = new JSONArray();
        if (page.optBoolean("video", true)) {
            media.put(o("downloadDomain", host, "objectKeyWithoutExtension", "guide/media/p" + page.getInt("id"), "bucketName", data.getString("bucket")));
        }
        JSONArray files = new JSONArray();
        JSONArray list = page.optJSONArray("files");
        for (int i = 0; list != null && i < list.length(); i++) {
            files.put(o("mediaId", page.getInt("id") * 10 + i, "displayName", list.getJSONArray(i).getString(0),
                    "displaySize", String.format(Locale.ROOT, "%.1f KB", fileContent(page, list.getJSONArray(i)).length / 1024.0),
                    "downloadDomainUrl", base + "/files/" + page.getInt("id") + "/" + i + "/" + list.getJSONArray(i).getString(0).replace(' ', '-') + ".txt"));
        }
        return o("pageId", page.getInt("id"), "bookId", page.getInt("guide"), "title", page.getString("title"), "html", page.optString("html"),
                "media", media, "bookmarks", bookmarks(page), "fileDownloads", files);
    }

    private JSONArray bookmarks(JSONObject page) throws JSONException {
        JSONArray bookmarks = new JSONArray();
        for (JSONArray mark : arrays(page.optJSONArray("bookmarks"))) {
            int seconds = mark.getInt(0);
            bookmarks.put(o("label", mark.getString(1), "seconds", seconds, "time", String.format("%02d:%02d", seconds / 60, seconds % 60), "pageId", page.getInt("id")));
        }
        return bookmarks;
    }

    private JSONObject cover(JSONObject guide) throws JSONException {
        JSONArray columns = new JSONArray();
        for (JSONArray column : arrays(guide.optJSONArray("about"))) {
            columns.put(o("index", columns.length(), "title", column.getString(0), "content", column.getString(1)));
        }
        JSONObject cover = o("bookId", guide.getInt("id"), "title", guide.getString("title"), "subtitle", guide.optString("subtitle", null),
                "authorName", guide.optString("author", null), "color", guide.getString("color"), "coverUrl", coverUrl(guide), "columns", columns);
        if (guide.optBoolean("logo")) {
            cover.put("logoUrl", coverUrl(guide));
        }
        if (guide.has("assessment")) {
            JSONObject assessment = guide.getJSONObject("assessment");
            cover.put("assessment", o("active", assessment.optBoolean("active", true), "assessmentType", assessment.getInt("type"), "assessmentTitle", assessment.getString("title")));
        }
        return cover;
    }

    /**
     * The words of the guide's page titles and bookmark labels, with the guide's blacklist.
     */
    private String contentIndex(JSONObject guide) throws JSONException {
        if (guide.getJSONArray("pages").length() == 0) {
            return EMPTY_LIST;
        }
        Set<String> words = new TreeSet<>();
        for (JSONObject page : each(guide.getJSONArray("pages"))) {
            StringBuilder text = new StringBuilder(page.getString("title"));
            for (JSONArray mark : arrays(page.optJSONArray("bookmarks"))) {
                text.append(' ').append(mark.getString(1));
            }
            for (String word : text.toString().toLowerCase(Locale.ROOT).split("[^\\p{L}]+")) {
                if (word.length() > 0) {
                    words.add(word);
                }
            }
        }
        JSONArray blacklist = guide.optJSONArray("blacklist");
        return new JSONArray().put(o("words", new JSONArray(words), "blacklist", blacklist == null ? new JSONArray() : blacklist)).toString();
    }

    /**
     * The pages of a guide where the query (as a phrase, any case) is found in the title or
     * bookmark labels (searchScreen), the page text (searchContent) or the transcript
     * (searchAudio); flags that are not sent count as true.
     */
    private List<JSONObject> search(JSONObject guide, Map<String, String> p, boolean withGuide) throws JSONException {
        String query = p.getOrDefault("query", "").trim().toLowerCase(Locale.ROOT);
        boolean screen = flag(p, "searchScreen", true), content = flag(p, "searchContent", true), audio = flag(p, "searchAudio", true);
        List<JSONObject> hits = new ArrayList<>();
        for (JSONObject page : each(guide.getJSONArray("pages"))) {
            String title = page.getString("title");
            String text = page.optString("html").replaceAll("<[^>]*>", " ").replaceAll("\\s+", " ").trim();
            boolean inTitle = screen && found(title, query), inText = content && found(text, query), inAudio = false;
            StringBuilder fragments = new StringBuilder();
            if (inText) {
                fragments.append("<p class=\"fragment\">").append(highlight(snippet(text, query), query)).append("</p>");
            }
            for (JSONArray line : arrays(page.optJSONArray("lines"))) {
                if (audio && found(line.getString(1), query)) {
                    inAudio = true;
                    double seconds = line.getDouble(0);
                    fragments.append(String.format(Locale.ROOT, "<p class=\"fragment\">%02d:%04.1f: %s</p>", (int) seconds / 60, seconds % 60, highlight(line.getString(1), query)));
                }
            }
            JSONArray matchedBookmarks = new JSONArray();
            for (JSONArray mark : arrays(page.optJSONArray("bookmarks"))) {
                if (screen && found(mark.getString(1), query)) {
                    matchedBookmarks.put(o("name", mark.getString(1), "string", String.valueOf(mark.getDouble(0))));
                }
            }
            if (inTitle || inText || inAudio || matchedBookmarks.length() > 0) {
                JSONObject hit = o("id", page.getInt("id"), "bookId", guide.getInt("id"), "title", title, "description", snippet(text, query),
                        "fragment", highlight(inTitle ? title : snippet(text, query), query), "image", page.optBoolean("video", true) ? coverUrl(guide) : "",
                        "hasAudioSearchResults", inAudio, "contentMatchFragment", fragments.toString(), "matchedBookmarks", matchedBookmarks);
                if (withGuide) {
                    hit.put("guideTitle", guide.getString("title")).put("guideImageUrl", coverUrl(guide));
                }
                hits.add(hit);
            }
        }
        return hits;
    }

    /**
     * The page's transcript lines and bookmarks where the query is found, with the number of
     * hits.
     */
    private JSONArray searchTranscript(JSONObject page, String query) throws JSONException {
        JSONArray results = new JSONArray();
        query = query.trim().toLowerCase(Locale.ROOT);
        if (page == null) {
            return results;
        }
        for (JSONArray mark : arrays(page.optJSONArray("bookmarks"))) {
            if (found(mark.getString(1), query)) {
                results.put(transcriptResult(page, true, mark.getInt(0), mark.getString(1), query));
            }
        }
        for (JSONArray line : arrays(page.optJSONArray("lines"))) {
            if (found(line.getString(1), query)) {
                results.put(transcriptResult(page, false, line.getInt(0), line.getString(1), query));
            }
        }
        return results;
    }

    private JSONObject transcriptResult(JSONObject page, boolean isBookmark, int seconds, String text, String query) throws JSONException {
        int hits = text.toLowerCase(Locale.ROOT).split(Pattern.quote(query), -1).length - 1;
        return o("isBookmark", isBookmark, "hits", hits, "plaintext", text, "html", highlight(text, query), "seconds", seconds, "pageId", page.getInt("id"));
    }

    private JSONObject paged(List<JSONObject> hits, Map<String, String> p) throws JSONException {
        int pageSize = number(p, "pageSize", 0) > 0 ? number(p, "pageSize", 0) : 10;
        int page = Math.max(1, number(p, "page", 1));
        JSONArray list = new JSONArray();
        for (int i = (page - 1) * pageSize; i < Math.min(hits.size(), page * pageSize); i++) {
            list.put(hits.get(i));
        }
        return o("totalResults", hits.size(), "page", page, "pageSize", pageSize, "results", o("list", list).toString());
    }

    private JSONObject relatedContent(JSONObject guide, boolean withPages) throws JSONException {
        JSONObject related = o("guideId", guide.getInt("id"), "title", guide.getString("title"), "description", guide.optString("description"),
                "coverImageUrl", coverUrl(guide), "youtubeUrl", "", "knowledgeAppStoreUrl", base + "/store/" + guide.getInt("id"),
                "googlePlayUrl", guide.has("package") ? "market://details?id=" + guide.getString("package") : "", "googlePlayPackage", guide.optString("package"));
        if (withPages) {
            JSONArray preview = new JSONArray();
            for (JSONObject page : each(guide.getJSONArray("pages"))) {
                preview.put(page(page));
            }
            related.put("pages", preview);
        }
        return related;
    }

    /**
     * Adds the views of the account for the guide; a guide with a view limit also answers the
     * views remaining, and its store page once none remain.
     */
    private JSONObject evm(JSONObject account, JSONObject guide, int views) throws JSONException {
        if (!account.has("views")) {
            account.put("views", new JSONObject());
        }
        String id = String.valueOf(guide.getInt("id"));
        int total = account.getJSONObject("views").optInt(id) + views;
        account.getJSONObject("views").put(id, total);
        JSONObject answer = o("decremented", true, "views", total);
        if (guide.has("viewLimit")) {
            answer.put("remainingViews", guide.getInt("viewLimit") - total);
            if (guide.getInt("viewLimit") <= total) {
                answer.put("redirectUrl", base + "/store/" + id);
            }
        }
        return answer;
    }

    /**
     * A short login link for the guide's page, or for the library; the answer is encrypted.
     */
    private String loginLink(JSONObject account, JSONObject guide, int pageId) throws Exception {
        String token;
        do {
            token = Long.toString(Math.abs(random.nextLong()) % 2176782336L, 36);
        } while (loginLinks.containsKey(token));
        loginLinks.put(token, o("email", account.getString("email"), "guide", guide == null ? 0 : guide.getInt("id"), "pageId", pageId,
                "expires", System.currentTimeMillis() + LOGIN_LINK_SECONDS * 1000L));
        return new CryptoHelper().encrypt(o("short-url", host + "/" + token, "expires-in-sec", LOGIN_LINK_SECONDS).toString());
    }

    private Reply loginLinkPage(JSONObject link) throws JSONException {
        if (link.getLong("expires") < System.currentTimeMillis()) {
            return new Reply(410, "text/plain", "This login link has expired.");
        }
        JSONObject guide = guides.get(link.getInt("guide"));
        JSONObject page = pages.get(link.getInt("pageId"));
        return html("Signed in as " + link.getString("email"), guide == null ? "<p>Your library</p>"
                : "<p>" + guide.getString("title") + (page == null ? "" : ": " + page.getString("title")) + "</p>");
    }

    // Assessments: one per account and guide, answered, graded and certified here

    private JSONObject assessment(JSONObject account, JSONObject guide, String method, Map<String, String> p) throws JSONException {
        if (!guide.has("assessment")) {
            return error(404, "Guide " + guide.getInt("id") + " has no assessment.");
        }
        JSONObject assessment = guide.getJSONObject("assessment");
        String key = account.getString("email") + "|" + guide.getInt("id");
        if (!userAssessments.containsKey(key)) {
            userAssessments.put(key, o("id", nextUserAssessmentId++, "guide", guide.getInt("id")));
        }
        JSONObject state = userAssessments.get(key);
        if ((method.equals("answer") || method.equals("certificationAttributes") || method.equals("videoAnswer")) && number(p, "userAssessmentId", 0) != state.getInt("id")) {
            return error(400, "Unknown user assessment " + p.get("userAssessmentId") + ".");
        }
        switch (method) {
            case "resetAssessment":
                for (String name : new String[]{"answers", "videos", "submitted", "score", "state", "issued"}) {
                    state.remove(name);
                }
                break;
            case "submitAssessment":
                int graded = 0, correct = 0;
                for (JSONObject question : each(assessment.getJSONArray("questions"))) {
                    if (!question.optBoolean("answerWithVideo")) {
                        graded++;
                        int chosen = state.optJSONObject("answers") == null ? 0 : state.getJSONObject("answers").optInt(String.valueOf(question.getInt("id")));
                        JSONArray answers = question.getJSONArray("answers");
                        int index = chosen - question.getInt("id") * 10 - 1;
                        if (index >= 0 && index < answers.length() && answers.getJSONArray(index).getBoolean(1)) {
                            correct++;
                        }
                    }
                }
                int score = graded == 0 ? 0 : Math.round(100f * correct / graded);
                state.put("submitted", true).put("score", score).put("state", 0);
                if (score >= assessment.optInt("minScore")) {
                    certify(assessment, state);
                }
                break;
            case "answer":
                JSONObject question = questions.get(number(p, "userQuestionId", 0));
                int answerId = number(p, "userAnswerId", 0);
                if (question == null || !each(assessment.getJSONArray("questions")).contains(question)) {
                    return error(400, "Unknown question " + p.get("userQuestionId") + ".");
                }
                if (answerId <= question.getInt("id") * 10 || answerId > question.getInt("id") * 10 + arrays(question.optJSONArray("answers")).size()) {
                    return error(400, "Unknown answer " + answerId + ".");
                }
                if (state.optBoolean("submitted")) {
                    return error(409, "The assessment has been submitted.");
                }
                if (!state.has("answers")) {
                    state.put("answers", new JSONObject());
                }
                state.getJSONObject("answers").put(String.valueOf(question.getInt("id")), answerId);
                return o("success", true, "userAssessmentId", state.getInt("id"), "userQuestionId", question.getInt("id"), "userAnswerId", answerId);
            case "videoAnswer":
                JSONObject videoQuestion = questions.get(number(p, "userQuestionId", 0));
                if (videoQuestion == null || !videoQuestion.optBoolean("answerWithVideo") || !each(assessment.getJSONArray("questions")).contains(videoQuestion)) {
                    return error(400, "Unknown video question " + p.get("userQuestionId") + ".");
                }
                if (state.optBoolean("submitted")) {
                    return error(409, "The assessment has been submitted.");
                }
                if (!state.has("videos")) {
                    state.put("videos", new JSONObject());
                }
                // the upload itself is not kept: its name and size are enough
                state.getJSONObject("videos").put(String.valueOf(videoQuestion.getInt("id")), o("name", p.getOrDefault("fileName", ""), "size", upload.length));
                return o("success", true, "userAssessmentId", state.getInt("id"), "userQuestionId", videoQuestion.getInt("id"), "size", upload.length);
            case "certificationAttributes":
                state.put("name", p.getOrDefault("fullName", "").trim());
                if (state.optInt("state") == MISSING_REQUIRED_INFORMATION) {
                    certify(assessment, state);
                }
                return o("success", true, "certificationState", state.optInt("state"));
        }
        return userAssessment(account, guide, assessment, state);
    }

    /**
     * A passed certification with a certificate file needs the full name first; then the
     * certificate is generated.
     */
    private void certify(JSONObject assessment, JSONObject state) throws JSONException {
        if (assessment.getInt("type") == CERTIFICATION && assessment.optInt("pdfMediaId") > 0 && state.optString("name").isEmpty()) {
            state.put("state", MISSING_REQUIRED_INFORMATION);
        } else {
            state.put("state", GENERATED).put("issued", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT).format(new Date()));
        }
    }

    private JSONObject userAssessment(JSONObject account, JSONObject guide, JSONObject assessment, JSONObject state) throws JSONException {
        int minutes = account.optJSONObject("views") == null ? 0 : account.getJSONObject("views").optInt(String.valueOf(guide.getInt("id"))) / 60;
        JSONObject answered = state.optJSONObject("answers");
        JSONArray questionList = new JSONArray();
        for (JSONObject question : each(assessment.getJSONArray("questions"))) {
            int id = question.getInt("id");
            JSONArray answers = new JSONArray();
            for (int i = 0; question.has("answers") && i < question.getJSONArray("answers").length(); i++) {
                JSONArray answer = question.getJSONArray("answers").getJSONArray(i);
                answers.put(o("id", id * 10 + i + 1, "selected", answered != null && answered.optInt(String.valueOf(id)) == id * 10 + i + 1,
                        "text", answer.getString(0), "correct", answer.getBoolean(1), "sortOrder", i + 1));
            }
            JSONObject video = state.has("videos") ? state.getJSONObject("videos").optJSONObject(String.valueOf(id)) : null;
            if (video != null) {
                // an uploaded answer stands as the question's one selected answer
                answers.put(o("id", id * 10 + 1, "selected", true, "text", video.getString("name") + " (" + video.getInt("size") + " bytes)", "correct", false, "sortOrder", 1));
            }
            JSONObject userQuestion = o("id", id, "text", question.getString("text"), "displayNumber", questionList.length() + 1,
                    "sortOrder", questionList.length() + 1, "answerWithVideo", question.optBoolean("answerWithVideo"), "answers", answers);
            if (question.optBoolean("video")) {
                userQuestion.put("media", o("downloadDomain", host, "objectKeyWithoutExtension", "guide/media/q" + id));
            }
            questionList.put(userQuestion);
        }
        JSONObject userAssessment = o("id", state.getInt("id"), "userId", account.getInt("userId"), "bookId", guide.getInt("id"),
                "assessmentTitle", assessment.getString("title"), "assessmentDescription", assessment.optString("description"),
                "assessmentType", assessment.getInt("type"), "optionShouldAllowRetake", assessment.optBoolean("retake", true),
                "certificationMinimumScore", assessment.optInt("minScore"), "certificationMinimumMinutesRequired", assessment.optInt("minMinutes"),
                "minutesActuallyViewed", minutes, "hasMetMinimumRequiredMinutes", minutes >= assessment.optInt("minMinutes"),
                "certificationName", assessment.optString("certName"), "certificationIssuerName", assessment.optString("issuer"),
                "certificationPdfMediaId", assessment.optInt("pdfMediaId"), "hasBeenSubmitted", state.optBoolean("submitted"),
                "score", state.optInt("score"), "certifiedUserDisplayName", state.optString("name"), "certificateIssuedDate", state.optString("issued"),
                "certificationState", state.optInt("state"), "questions", questionList);
        if (state.optInt("state") == GENERATED) {
            userAssessment.put("generatedCertificateMedia", o("originDomainUrl", base + "/certificate/" + state.getInt("id") + ".pdf"));
        }
        return userAssessment;
    }

    private Reply certificate(int userAssessmentId) throws JSONException {
        for (Map.Entry<String, JSONObject> entry : userAssessments.entrySet()) {
            JSONObject state = entry.getValue();
            if (state.getInt("id") == userAssessmentId && state.optInt("state") == GENERATED) {
                JSONObject assessment = guides.get(state.getInt("guide")).getJSONObject("assessment");
                String name = state.optString("name").isEmpty() ? entry.getKey().split("\\|")[0] : state.getString("name");
                return new Reply(200, "application/pdf", pdf(assessment.optString("certName", assessment.getString("title")), "awarded to " + name,
                        "for " + assessment.getString("title") + " with " + state.getInt("score") + "%", "issued by " + assessment.optString("issuer") + " on " + state.getString("issued")));
            }
        }
        return new Reply(404, "text/plain", "No certificate " + userAssessmentId + ".");
    }

    private JSONObject accessFailed(JSONObject guide) throws JSONException {
        JSONObject library = libraries.get(libraryOfGuide.get(guide.getInt("id")));
        JSONObject extra = o("title", guide.getString("title"), "app-image-url", coverUrl(guide), "google-play.package", guide.optString("package"),
                "kapp-store-url", base + "/store/" + guide.getInt("id"),
                "enterprise-message", library == null ? "" : "Ask the administrator of " + library.getString("name") + " for access.",
                "default-message", "This guide is not part of your library.");
        JSONObject error = error(545, "Your account has no access to guide " + guide.getInt("id") + ".");
        return error.put("extra", extra.toString());
    }

    // Files

    /**
     * Video files for pages with media, questions with a video and the tutorial; caption files in
     * the four languages made from their transcript lines.
     */
    private Reply media(String key, String suffix) throws JSONException {
        JSONObject owner = key.equals("tutorial") ? data : (key.startsWith("p") ? pages : questions).get(Integer.valueOf(key.substring(1)));
        if (owner == null || !owner.optBoolean("video", !key.startsWith("q"))) {
            return new Reply(404, "text/plain", "No media " + key + ".");
        }
        JSONArray lines = owner.optJSONArray(key.equals("tutorial") ? "tutorial" : "lines");
        if (suffix.endsWith(".mp4")) {
            return new Reply(200, "video/mp4", MP4);
        }
        int language = Arrays.asList(CAPTION_SUFFIXES).indexOf(suffix) + 1;
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<tt xmlns=\"http://www.w3.org/ns/ttml\" xml:lang=\"")
                .append(LANGUAGES[language - 1]).append("\">\n<body>\n<div>\n");
        int count = 0;
        List<JSONArray> list = arrays(lines);
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).length() > language) {
                double begin = list.get(i).getDouble(0), end = i + 1 < list.size() ? list.get(i + 1).getDouble(0) : begin + 4;
                xml.append("<p begin=\"").append(clock(begin)).append("\" end=\"").append(clock(end)).append("\">")
                        .append(list.get(i).getString(language).replace("&", "&amp;").replace("<", "&lt;")).append("</p>\n");
                count++;
            }
        }
        if (count == 0 && language > 1) {
            return new Reply(404, "text/plain", "No " + LANGUAGES[language - 1] + " captions for " + key + ".");
        }
        return new Reply(200, "application/ttml+xml", xml.append("</div>\n</body>\n</tt>\n").toString());
    }

    private byte[] fileContent(JSONObject page, JSONArray file) throws JSONException {
        return String.format("%s\n\nFrom the page \"%s\" of the guide \"%s\".\n", file.getString(0), page.getString("title"),
                guides.get(page.getInt("guide")).getString("title")).getBytes(StandardCharsets.UTF_8);
    }

    /**
     * A 16 by 16 PNG of one colour.
     */
    private static byte[] png(int rgb) throws IOException {
        ByteArrayOutputStream pixels = new ByteArrayOutputStream();
        try (DeflaterOutputStream deflater = new DeflaterOutputStream(pixels)) {
            for (int y = 0; y < 16; y++) {
                deflater.write(0);
                for (int x = 0; x < 16; x++) {
                    deflater.write(new byte[]{(byte) (rgb >> 16), (byte) (rgb >> 8), (byte) rgb});
                }
            }
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        png.writeBytes(new byte[]{(byte) 137, 'P', 'N', 'G', 13, 10, 26, 10});
        chunk(png, "IHDR", ByteBuffer.allocate(13).putInt(16).putInt(16).put((byte) 8).put((byte) 2).array());
        chunk(png, "IDAT", pixels.toByteArray());
        chunk(png, "IEND", new byte[0]);
        return png.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream png, String type, byte[] content) {
        CRC32 crc = new CRC32();
        crc.update(type.getBytes(StandardCharsets.US_ASCII));
        crc.update(content);
        png.writeBytes(ByteBuffer.allocate(4).putInt(content.length).array());
        png.writeBytes(type.getBytes(StandardCharsets.US_ASCII));
        png.writeBytes(content);
        png.writeBytes(ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
    }

    /**
     * A one-page PDF with the given lines.
     */
    private static byte[] pdf(String... lines) {
        StringBuilder text = new StringBuilder("BT /F1 16 Tf 24 TL 60 720 Td");
        for (String line : lines) {
            text.append(" (").append(line.replaceAll("[()\\\\]", "")).append(") Tj T*");
        }
        text.append(" ET");
        String[] objects = {"<< /Type /Catalog /Pages 2 0 R >>", "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
                "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 612 792] /Contents 4 0 R /Resources << /Font << /F1 5 0 R >> >> >>",
                "<< /Length " + text.length() + " >>\nstream\n" + text + "\nendstream", "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>"};
        StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
        StringBuilder xref = new StringBuilder("xref\n0 " + (objects.length + 1) + "\n0000000000 65535 f \n");
        for (int i = 0; i < objects.length; i++) {
            xref.append(String.format(Locale.ROOT, "%010d 00000 n \n", pdf.length()));
            pdf.append(i + 1).append(" 0 obj\n").append(objects[i]).append("\nendobj\n");
        }
        int start = pdf.length();
        pdf.append(xref).append("trailer\n<< /Size ").append(objects.length + 1).append(" /Root 1 0 R >>\nstartxref\n").append(start).append("\n%%EOF\n");
        return pdf.toString().getBytes(StandardCharsets.ISO_8859_1);
    }

    // Helpers

    private String coverUrl(JSONObject guide) throws JSONException {
        return base + "/images/" + guide.getString("color") + ".png";
    }

    private static Reply html(String title, String body) {
        return new Reply(200, "text/html; charset=utf-8", "<html><head><title>" + title + "</title></head><body><h1>" + title + "</h1>" + body + "</body></html>");
    }

    private static JSONObject error(int code, String message) throws JSONException {
        return o("error", true, "code", code, "message", message);
    }

    private static JSONObject o(Object... keysAndValues) throws JSONException {
        JSONObject object = new JSONObject();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            object.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return object;
    }

    private static List<JSONObject> each(JSONArray array) throws JSONException {
        List<JSONObject> list = new ArrayList<>();
        for (int i = 0; array != null && i < array.length(); i++) {
            list.add(array.getJSONObject(i));
        }
        return list;
    }

    private static List<JSONArray> arrays(JSONArray array) throws JSONException {
        List<JSONArray> list = new ArrayList<>();
        for (int i = 0; array != null && i < array.length(); i++) {
            list.add(array.getJSONArray(i));
        }
        return list;
    }

    private static List<Integer> ints(JSONArray array) throws JSONException {
        List<Integer> list = new ArrayList<>();
        for (int i = 0; array != null && i < array.length(); i++) {
            list.add(array.getInt(i));
        }
        return list;
    }

    private static boolean found(String text, String query) {
        return query.length() > 0 && text.toLowerCase(Locale.ROOT).contains(query);
    }

    private static String highlight(String text, String query) {
        return query.isEmpty() ? text : Pattern.compile(Pattern.quote(query), Pattern.CASE_INSENSITIVE).matcher(text).replaceAll("<span class='highlight'>$0</span>");
    }

    private static String snippet(String text, String query) {
        int at = Math.max(0, text.toLowerCase(Locale.ROOT).indexOf(query));
        return text.substring(Math.max(0, at - 60), Math.min(text.length(), at + query.length() + 60));
    }

    private static String clock(double seconds) {
        int millis = (int) Math.round(seconds * 1000);
        return String.format(Locale.ROOT, "%02d:%02d:%02d.%03d", millis / 3600000, millis / 60000 % 60, millis / 1000 % 60, millis % 1000);
    }

    private static boolean flag(Map<String, String> p, String name, boolean otherwise) {
        return p.containsKey(name) ? Boolean.parseBoolean(p.get(name)) : otherwise;
    }

    private static int number(Map<String, String> p, String name, int otherwise) {
        try {
            return Integer.parseInt(p.get(name));
        } catch (NumberFormatException e) {
            return otherwise;
        }
    }

    /**
     * The query's parameters, and a form body's when one is sent.
     */
    private static Map<String, String> parameters(String query, byte[] form) {
        Map<String, String> parameters = new HashMap<>();
        for (String text : new String[]{query, new String(form, StandardCharsets.UTF_8)}) {
            for (String pair : text == null || text.isEmpty() ? new String[0] : text.split("&")) {
                int at = pair.indexOf('=');
                parameters.put(URLDecoder.decode(at < 0 ? pair : pair.substring(0, at), StandardCharsets.UTF_8),
                        at < 0 ? "" : URLDecoder.decode(pair.substring(at + 1), StandardCharsets.UTF_8));
            }
        }
        return parameters;
    }

    private static class Reply {
        final int status;
        final String type;
        final byte[] body;

        Reply(int status, String type, String body) {
            this(status, type, body.getBytes(StandardCharsets.UTF_8));
        }

        Reply(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }
    }
}
