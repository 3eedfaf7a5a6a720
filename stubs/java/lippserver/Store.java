/*
 * Stand-in for the app's server (part of lippserver.LippServer): its stored state, users, tokens,
 * follows, likes, views, lipps, videos, channels, categories and hashtags, seeded from seed.json,
 * and the JSON that the app's models read (keys = their field names).
 */
package lippserver;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

final class Store {

    static final String[] NOTIFICATIONS = {"NEW_FRIEND", "LIKES", "LIKES_STAGES", "VIEWS", "FB_FRIENDS"};
    static final long MONTH = 30L * 24 * 3600 * 1000;

    static final class ApiError extends RuntimeException {
        final int status;
        final String code;

        ApiError(int status, String code, String message) {
            super(message);
            this.status = status;
            this.code = code;
        }
    }

    static final class User {
        String id, username, email, password, facebookId, displayName, description, picture, cover, locale, country;
        Map<String, String> socialLinks = new LinkedHashMap<>();
        List<String> followers = new ArrayList<>(), followings = new ArrayList<>(), likes = new ArrayList<>();
        Set<String> viewed = new HashSet<>(), devices = new HashSet<>();
        Map<String, Boolean> notifications = new LinkedHashMap<>();
    }

    static final class Video {
        String id, author, location, file, thumbnail;
        List<String> hashtags = new ArrayList<>(), categories = new ArrayList<>();
        int popularity;
        boolean visible = true;
    }

    static final class Lipp {
        String id, author, origin, file, thumbnail;
        List<String> hashtags = new ArrayList<>(), liked = new ArrayList<>();
        JsonArray data = new JsonArray();
        double ageHours;
        long createdAt;
        int views, shares;
    }

    static final class Tag {
        String id, label;
    }

    static final class Category {
        String id, title, desc;
    }

    static final class Channel {
        String id, title, desc, thumbnail, feed;
        boolean highlighted;
    }

    static final class Group {
        String id, label;
        boolean showLabel, isHorizontal;
        List<Channel> channels = new ArrayList<>();
    }

    private static final class Seed {
        List<User> users;
        List<Category> categories;
        List<Video> videos;
        List<String> hashtags;
        List<Lipp> lipps;
        List<Group> channelGroups;
    }

    /**** FIELDS ****/

    final Map<String, User> users = new LinkedHashMap<>();
    final Map<String, Video> videos = new LinkedHashMap<>();
    final Map<String, Lipp> lipps = new LinkedHashMap<>();
    final Map<String, Category> categories = new LinkedHashMap<>();
    final Map<String, Tag> tags = new LinkedHashMap<>();
    final List<Group> groups;
    final Map<String, String> tokens = new HashMap<>();
    final Map<String, String> uploadHashes = new HashMap<>();
    final List<JsonObject> reports = new ArrayList<>();
    private final SecureRandom random = new SecureRandom();
    private int counter;

    Store(File seedFile) throws IOException {
        Seed seed;
        try (Reader in = new InputStreamReader(new FileInputStream(seedFile), StandardCharsets.UTF_8)) {
            seed = new Gson().fromJson(in, Seed.class);
        }
        for (User u : seed.users) {
            users.put(u.id, u);
            defaults(u);
        }
        for (User u : seed.users) {
            for (String f : u.followings) {
                users.get(f).followers.add(u.id);
            }
        }
        for (Category c : seed.categories) {
            categories.put(c.id, c);
        }
        for (Video v : seed.videos) {
            videos.put(v.id, v);
            for (String h : v.hashtags) {
                tag(h);
            }
        }
        for (String h : seed.hashtags) {
            tag(h);
        }
        long now = System.currentTimeMillis();
        for (Lipp l : seed.lipps) {
            Video origin = videos.get(l.origin);
            l.createdAt = now - (long) (l.ageHours * 3600000);
            l.file = l.file != null ? l.file : origin.file;
            l.thumbnail = l.thumbnail != null ? l.thumbnail : origin.thumbnail;
            for (String h : l.hashtags) {
                tag(h);
            }
            for (String u : l.liked) {
                users.get(u).likes.add(l.id);
            }
            lipps.put(l.id, l);
        }
        groups = seed.channelGroups;
    }

    private static void defaults(User u) {
        for (String n : NOTIFICATIONS) {
            if (!u.notifications.containsKey(n)) {
                u.notifications.put(n, true);
            }
        }
    }

    String newId(String prefix, Map<String, ?> taken) {
        String id;
        do {
            id = prefix + (++counter);
        } while (taken.containsKey(id));
        return id;
    }

    Tag tag(String label) {
        String clean = label.trim().replaceFirst("^#", "");
        String key = clean.toLowerCase(Locale.ROOT);
        Tag t = tags.get(key);
        if (t == null) {
            t = new Tag();
            t.id = "h" + (tags.size() + 1);
            t.label = clean;
            tags.put(key, t);
        }
        return t;
    }

    Tag findTag(String label) {
        Tag t = tags.get(label.trim().replaceFirst("^#", "").toLowerCase(Locale.ROOT));
        if (t == null) {
            throw new ApiError(404, "E_HASHTAG_NOT_FOUND", "No hashtag " + label);
        }
        return t;
    }

    int tagUses(Tag t) {
        int n = 0;
        for (Lipp l : lipps.values()) {
            n += hasTag(l.hashtags, t) ? 1 : 0;
        }
        for (Video v : videos.values()) {
            n += hasTag(v.hashtags, t) ? 1 : 0;
        }
        return n;
    }

    static boolean hasTag(List<String> labels, Tag t) {
        for (String h : labels) {
            if (h.equalsIgnoreCase(t.label)) {
                return true;
            }
        }
        return false;
    }

    /**** ACCOUNTS ****/

    User user(String id) {
        User u = users.get(id);
        if (u == null) {
            throw new ApiError(404, "E_USER_NOT_FOUND", "No user " + id);
        }
        return u;
    }

    User find(String field, String value) {
        for (User u : users.values()) {
            String v = "email".equals(field) ? u.email : "username".equals(field) ? u.username : u.facebookId;
            if (v != null && value != null && v.equalsIgnoreCase(value)) {
                return u;
            }
        }
        return null;
    }

    User create(String email, String password, String username, String facebookId, String locale, String country) {
        if (find("username", username) != null) {
            throw new ApiError(409, "E_USERNAME_ALREADY_TAKEN", "Username " + username + " is taken");
        }
        User u = new User();
        u.id = newId("u", users);
        u.email = email;
        u.password = password;
        u.username = username;
        u.facebookId = facebookId;
        u.locale = locale;
        u.country = country;
        defaults(u);
        users.put(u.id, u);
        return u;
    }

    String newToken(User u) {
        Base64.Encoder b64 = Base64.getUrlEncoder().withoutPadding();
        // The third part is 32 random bytes, not an HMAC-SHA256 over the first two parts as the
        // HS256 header names under the JWT standard, so a signature check against any key cannot
        // tie this token to the user; here only the lookup in tokens does that, and two tokens for
        // the same user differ by their random part and iat.
        byte[] signature = new byte[32];
        random.nextBytes(signature);
        String payload = "{\"sub\":\"" + u.id + "\",\"iat\":" + System.currentTimeMillis() / 1000 + "}";
        String token = b64.encodeToString("{\"alg\":\"HS256\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8)) + "."
                + b64.encodeToString(payload.getBytes(StandardCharsets.UTF_8)) + "." + b64.encodeToString(signature);
        tokens.put(token, u.id);
        return token;
    }

    void deleteUser(User u) {
        for (Lipp l : lippsOf(u)) {
            deleteLipp(l);
        }
        for (String id : u.likes) {
            lipps.get(id).liked.remove(u.id);
        }
        for (User other : users.values()) {
            other.followers.remove(u.id);
            other.followings.remove(u.id);
        }
        tokens.values().removeIf(u.id::equals);
        users.remove(u.id);
    }

    /**** FOLLOWS, LIKES, VIEWS ****/

    void follow(User me, User other, boolean follow) {
        me.followings.remove(other.id);
        other.followers.remove(me.id);
        if (follow) {
            me.followings.add(0, other.id);
            other.followers.add(0, me.id);
        }
    }

    void like(User me, Lipp l, boolean like) {
        me.likes.remove(l.id);
        l.liked.remove(me.id);
        if (like) {
            me.likes.add(0, l.id);
            l.liked.add(me.id);
        }
    }

    /**** LIPPS, VIDEOS ****/

    Lipp lipp(String id) {
        Lipp l = lipps.get(id);
        if (l == null) {
            throw new ApiError(404, "E_LIPP_NOT_FOUND", "No lipp " + id);
        }
        return l;
    }

    Video video(String id) {
        Video v = id == null ? null : videos.get(id);
        if (v == null) {
            throw new ApiError(404, "E_VIDEO_NOT_FOUND", "No video " + id);
        }
        return v;
    }

    void deleteLipp(Lipp l) {
        for (String u : l.liked) {
            users.get(u).likes.remove(l.id);
        }
        lipps.remove(l.id);
    }

    /** All lipps, newest first. */
    List<Lipp> recent() {
        List<Lipp> all = new ArrayList<>(lipps.values());
        all.sort(Comparator.comparingLong((Lipp l) -> l.createdAt).reversed());
        return all;
    }

    static void byPopularity(List<Lipp> list) {
        list.sort(Comparator.comparingInt((Lipp l) -> l.liked.size()).thenComparingInt(l -> l.views).reversed());
    }

    List<Lipp> lippsOf(User u) {
        List<Lipp> out = new ArrayList<>();
        for (Lipp l : recent()) {
            if (l.author.equals(u.id)) {
                out.add(l);
            }
        }
        return out;
    }

    List<Lipp> withTag(Tag t) {
        List<Lipp> out = new ArrayList<>();
        for (Lipp l : recent()) {
            if (hasTag(l.hashtags, t)) {
                out.add(l);
            }
        }
        return out;
    }

    List<Lipp> variations(Video v) {
        List<Lipp> out = new ArrayList<>();
        for (Lipp l : lipps.values()) {
            if (v.id.equals(l.origin)) {
                out.add(l);
            }
        }
        byPopularity(out);
        return out;
    }

    /** The lipps of a channel, from its feed rule: recent, popular, following, hashtag:LABEL or category:ID. */
    List<Lipp> feed(Channel c, User me) {
        String[] rule = c.feed.split(":", 2);
        List<Lipp> out = new ArrayList<>();
        for (Lipp l : recent()) {
            Video origin = l.origin == null ? null : videos.get(l.origin);
            boolean in = "hashtag".equals(rule[0]) ? hasTag(l.hashtags, tag(rule[1]))
                    : "category".equals(rule[0]) ? origin != null && origin.categories.contains(rule[1])
                    : "following".equals(rule[0]) ? me != null && me.followings.contains(l.author)
                    : true;
            if (in) {
                out.add(l);
            }
        }
        if ("popular".equals(rule[0])) {
            byPopularity(out);
        }
        return out;
    }

    Channel channel(String id) {
        for (Group g : groups) {
            for (Channel c : g.channels) {
                if (c.id.equals(id)) {
                    return c;
                }
            }
        }
        throw new ApiError(404, "E_CHANNEL_NOT_FOUND", "No channel " + id);
    }

    /** New elements of a channel for the caller: its lipps by others that the caller has not viewed. */
    int newElements(Channel c, User me) {
        int n = 0;
        for (Lipp l : feed(c, me)) {
            n += me == null || (!me.viewed.contains(l.id) && !l.author.equals(me.id)) ? 1 : 0;
        }
        return n;
    }

    /**** LEADERBOARD ****/

    /** Score of the last 30 days: 10 per like and 1 per view of the user's lipps. */
    int score(User u) {
        long since = System.currentTimeMillis() - MONTH;
        int score = 0;
        for (Lipp l : lipps.values()) {
            if (l.author.equals(u.id) && l.createdAt >= since) {
                score += 10 * l.liked.size() + l.views;
            }
        }
        return score;
    }

    /** Users of a country (all when null), best score first. */
    List<User> ranked(String country) {
        List<User> out = new ArrayList<>();
        for (User u : users.values()) {
            if (country == null || country.equalsIgnoreCase(u.country)) {
                out.add(u);
            }
        }
        out.sort(Comparator.comparingInt((User u) -> score(u)).thenComparingInt(u -> u.followers.size()).reversed());
        return out;
    }

    /**** JSON ****/

    static String url(String base, String file) {
        return file == null ? null : base + "media/" + file;
    }

    JsonObject mini(User u, String base) {
        JsonObject o = new JsonObject();
        o.addProperty("id", u.id);
        o.addProperty("username", u.username);
        o.addProperty("displayName", u.displayName);
        o.addProperty("picture", url(base, u.picture));
        return o;
    }

    JsonArray minis(List<String> ids, String base) {
        JsonArray a = new JsonArray();
        for (String id : ids) {
            a.add(mini(users.get(id), base));
        }
        return a;
    }

    /** A CloudUser; full adds its lipps and likes as ids (read as not populated), me sees its own email. */
    JsonObject userJson(User u, User me, String base, boolean full) {
        JsonObject o = mini(u, base);
        o.addProperty("facebookId", u.facebookId);
        o.addProperty("email", u == me ? u.email : null);
        o.addProperty("description", u.description);
        o.addProperty("locale", u.locale);
        o.addProperty("cover", url(base, u.cover));
        JsonObject links = new JsonObject();
        for (Map.Entry<String, String> e : u.socialLinks.entrySet()) {
            links.addProperty(e.getKey(), e.getValue());
        }
        o.add("socialLinks", links);
        List<Lipp> own = lippsOf(u);
        int views = 0, likes = 0;
        for (Lipp l : own) {
            views += l.views;
            likes += l.liked.size();
        }
        o.addProperty("lippCount", own.size());
        o.addProperty("lippLikedCount", u.likes.size());
        o.addProperty("followersCount", u.followers.size());
        o.addProperty("followingsCount", u.followings.size());
        o.addProperty("viewCount", views);
        o.addProperty("likesCount", likes);
        o.add("followers", minis(u.followers, base));
        o.add("followings", minis(u.followings, base));
        if (full) {
            JsonArray ids = new JsonArray();
            for (Lipp l : own) {
                ids.add(l.id);
            }
            o.add("lipps", ids);
            JsonArray liked = new JsonArray();
            for (String id : u.likes) {
                liked.add(id);
            }
            o.add("likes", liked);
        }
        return o;
    }

    static JsonObject tagJson(Tag t) {
        JsonObject o = new JsonObject();
        o.addProperty("id", t.id);
        o.addProperty("label", t.label);
        return o;
    }

    /** Seed popularity, plus one per up and per lipp made on the video. */
    int popularity(Video v) {
        return v.popularity + variations(v).size();
    }

    /** A CloudLippVideo (author and hashtags as strings). */
    JsonObject videoJson(Video v, String base) {
        JsonObject o = new JsonObject();
        o.addProperty("id", v.id);
        o.addProperty("thumbnail", url(base, v.thumbnail));
        o.addProperty("author", v.author);
        JsonArray hashtags = new JsonArray();
        for (String h : v.hashtags) {
            hashtags.add(h);
        }
        o.add("hashtags", hashtags);
        o.addProperty("location", v.location);
        o.addProperty("popularity", popularity(v));
        o.addProperty("url_ld", url(base, v.file));
        o.addProperty("url_md", url(base, v.file));
        o.addProperty("ttl", 1800);
        return o;
    }

    JsonObject lippJson(Lipp l, User me, String base) {
        JsonObject o = new JsonObject();
        o.addProperty("id", l.id);
        o.addProperty("views", l.views);
        o.addProperty("shares", l.shares);
        o.addProperty("likes", l.liked.size());
        o.add("liked", minis(l.liked, base));
        o.addProperty("ttl", 86400);
        o.add("author", userJson(users.get(l.author), me, base, false));
        o.addProperty("thumbnail", url(base, l.thumbnail));
        JsonArray hashtags = new JsonArray();
        for (String h : l.hashtags) {
            hashtags.add(tagJson(tag(h)));
        }
        o.add("hashtags", hashtags);
        if (l.origin != null && videos.containsKey(l.origin)) {
            o.add("origin", videoJson(videos.get(l.origin), base));
        }
        SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.ROOT);
        iso.setTimeZone(TimeZone.getTimeZone("UTC"));
        o.addProperty("createdAt", iso.format(new Date(l.createdAt)));
        o.addProperty("url_md", url(base, l.file));
        o.addProperty("url_ld", url(base, l.file));
        o.add("data", l.data);
        return o;
    }

    JsonObject categoryJson(Category c, String base) {
        JsonObject o = new JsonObject();
        o.addProperty("id", c.id);
        o.addProperty("title", c.title);
        o.addProperty("desc", c.desc);
        o.addProperty("link", base + "v2/list/" + c.id + "/videos");
        return o;
    }

    JsonObject groupJson(Group g, User me, String base) {
        JsonObject o = new JsonObject();
        o.addProperty("id", g.id);
        o.addProperty("label", g.label);
        o.addProperty("showLabel", g.showLabel);
        o.addProperty("isHorizontal", g.isHorizontal);
        JsonArray channels = new JsonArray();
        for (Channel c : g.channels) {
            JsonObject co = new JsonObject();
            co.addProperty("id", c.id);
            co.addProperty("title", c.title);
            co.addProperty("desc", c.desc);
            co.addProperty("thumbnail", url(base, c.thumbnail));
            co.addProperty("link", base + "channel/" + c.id + "?page=1&count=10");
            co.addProperty("highlighted", c.highlighted);
            co.addProperty("newElementsCount", newElements(c, me));
            channels.add(co);
        }
        o.add("channels", channels);
        return o;
    }

    static JsonElement parse(String json) {
        return new JsonParser().parse(json);
    }
}
