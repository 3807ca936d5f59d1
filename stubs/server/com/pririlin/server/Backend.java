package com.pririlin.server;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;

/**
 * The stand-in backend's state, in memory, and the work of every endpoint the app calls. Each
 * reply is a Map that StandInServer writes as JSON (or a byte[] image, or null for 404). Calls
 * that carry an apikey act as the user who owns it; an apikey of no user answers
 * {"success":0,"error":50}.
 */
public final class Backend {

    // Connection status numbers, as com.pririlin.util.ConnectionStatus numbers them.
    static final int NOT_CONNECTED = 0;
    static final int PENDING = 1;
    static final int APPROVED = 2;
    static final int REJECTED = 3;

    static final int INVALID_APIKEY = 50;
    private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    static final class Account {
        int id, type, acceptsNew = 1, verified, points;
        String email, password, apiKey, token = "";
        String first = "", last = "", picture = "", phone = "", intro = "", myTutors = "", gender = "",
                city = "", country = "", organization = "", orgLogo = "";
    }

    static final class Link {
        int requester, friend, status;
        long updated;
    }

    static final class Lesson {
        int id, tutor, student;
        long created;
        Long viewed;
        String zone;
        final int[][] range = new int[6][4];
        final String[] grade = new String[6], remarks = new String[6];
    }

    static final class Message {
        int id, chat, sender, read;
        String text;
        long sent;
    }

    private final Map<Integer, Account> accounts = new TreeMap<>();
    private final List<Link> links = new ArrayList<>();
    private final List<Lesson> lessons = new ArrayList<>();
    private final Map<Integer, String> rooms = new TreeMap<>();
    private final List<Message> messages = new ArrayList<>();
    private final Set<String> profileLikes = new HashSet<>();
    private final Set<String> feedLikes = new HashSet<>();
    private final Map<String, byte[]> pictures = new HashMap<>();
    public final List<String> logs = new ArrayList<>();

    /** segments: the URL path after the host; params: query, form and multipart fields. */
    synchronized Object handle(List<String> segments, Map<String, String> p, byte[] file) {
        List<String> path = new ArrayList<>(segments);
        if (!path.isEmpty() && path.get(0).matches("v\\d+")) {
            path.remove(0);
        }
        String name = path.isEmpty() ? "" : path.get(0);
        switch (name) {
            case "checkuser":
                return ok("exist", byEmail(p.get("email")) != null);
            case "register":
                return register(p);
            case "login": {
                Account a = byEmail(p.get("email"));
                return a != null && a.password.equals(p.get("password")) ? ok("user", profile(a)) : error(2);
            }
            case "verifyemail": {
                // The stand-in sends no mail: the address counts as verified at once.
                Account a = byEmail(p.get("email"));
                if (a == null) {
                    return reply("success", 0, "message", "failed");
                }
                a.verified = 1;
                return reply("success", 1, "message", "success");
            }
            case "resetpassword": {
                Account a = byEmail(p.get("email"));
                if (a == null) {
                    return error(1);
                }
                a.password = UUID.randomUUID().toString().substring(0, 8);
                System.out.println("Password reset mail to " + a.email + ": the new password is " + a.password);
                return ok();
            }
            case "level":
                return level(accounts.get(number(path, 1)));
            case "newfeedpoints": {
                Account a = accounts.get(number(path, 1));
                return a == null ? error(1) : ok("points", a.points);
            }
            case "profilesimg":
                return path.size() > 1 ? pictures.get(path.get(1)) : null;
            case "chat_room_list":
                return chatRooms(path);
            case "chat_message_list":
                return chatMessages(path);
            default:
                break;
        }
        Account me = byKey(p.get("apikey"));
        if (me == null) {
            return error(INVALID_APIKEY);
        }
        switch (name) {
            case "myprofile":
                return ok("user", profile(me));
            case "edituser":
                return editUser(me, p);
            case "uploadpicture": {
                if (file == null) {
                    return error(1);
                }
                String picture = me.id + "_" + System.currentTimeMillis() + ".png";
                pictures.put(picture, file);
                me.picture = picture;
                return ok("user", profile(me));
            }
            case "students":
            case "tutors":
                return search(me, name.equals("students") ? 2 : 1, p);
            case "getprofile": {
                Account other = accounts.get(number(p.get("friendid")));
                return other == null ? error(1) : ok("user", user(other, me));
            }
            case "addstu":
            case "addtutor":
                return add(me, accounts.get(number(p.get("friendid"))));
            case "accept":
            case "reject":
                return answer(me, number(p.get("userid")), name.equals("accept") ? APPROVED : REJECTED);
            case "myconnections":
                return ok("users", connections(me, APPROVED, p));
            case "pendingconnections":
                return ok("users", connections(me, PENDING, p));
            case "stats":
                return ok("stats", reply("approved", count(me, APPROVED), "pending", count(me, PENDING)));
            case "like":
                if ("1".equals(p.get("likeprofile"))) {
                    profileLikes.add(me.id + ">" + number(p.get("friendid")));
                } else {
                    profileLikes.remove(me.id + ">" + number(p.get("friendid")));
                }
                return ok();
            case "liked":
                return ok("liked", profileLikes.contains(me.id + ">" + number(p.get("friendid"))) ? 1 : 0);
            case "countries":
                return ok("countries", counts(me, null));
            case "cities":
                return ok("countries", counts(me, p.get("country")));
            case "addlesson":
                return addLesson(p);
            case "mylessons":
                return ok("lessons", lessons(me.id, 0, number(p.get("start")), number(p.get("limit")), p.get("timezone")));
            case "mystulessons":
                return ok("lessons", lessons(number(p.get("studentid")), me.id, number(p.get("start")), number(p.get("limit")),
                        p.get("timezone")));
            case "lessonviewed":
                for (Lesson l : lessons) {
                    if (l.id == number(p.get("lessonid")) && l.student == me.id) {
                        if (l.viewed == null) {
                            l.viewed = System.currentTimeMillis();
                        }
                        return ok();
                    }
                }
                return error(1);
            case "newsfeed":
                return ok("newsfeed", newsfeed(me));
            case "likenewsfeed": {
                String like = me.id + ":" + number(p.get("lessonid")) + ":" + number(p.get("werdtype"));
                int points = 0;
                if ("1".equals(p.get("likenewsfeed"))) {
                    if (feedLikes.add(like)) {
                        points = 1;
                    }
                } else if (feedLikes.remove(like)) {
                    points = -1;
                }
                me.points += points;
                return ok("newpoints", Math.max(points, 0), "totalpoints", me.points);
            }
            case "chat_message":
                return sendMessage(me, p);
            case "toggle_unread_chat_messages":
                for (Message m : messages) {
                    if (m.chat == number(p.get("chat_id")) && m.sender != number(p.get("user_id"))) {
                        m.read = 1;
                    }
                }
                return ok();
            case "log":
                logs.add(p.get("tag") + " | " + p.get("message") + " | " + p.get("device") + " | user " + me.id);
                System.out.println("log: " + logs.get(logs.size() - 1));
                return ok();
            case "gcm":
                me.token = p.get("registration");
                return ok();
            default:
                return error(1);
        }
    }

    /** Server staff's pages: "pending" lists tutors waiting, "approve" (email= or id=) approves one. */
    synchronized Object admin(String action, Map<String, String> p) {
        if (action.equals("pending")) {
            List<Object> waiting = new ArrayList<>();
            for (Account a : accounts.values()) {
                if (a.type == -1) {
                    waiting.add(reply("id", a.id, "email", a.email, "name", a.first + " " + a.last));
                }
            }
            return ok("tutors", waiting);
        }
        if (action.equals("approve")) {
            Account a = p.containsKey("id") ? accounts.get(number(p.get("id"))) : byEmail(p.get("email"));
            return a != null && approveTutor(a.id) ? ok("user", profile(a)) : error(1);
        }
        return null;
    }

    /** A pending tutor (usertype -1) becomes a tutor (1); false when the id names none. */
    public synchronized boolean approveTutor(int id) {
        Account a = accounts.get(id);
        if (a == null || a.type != -1) {
            return false;
        }
        a.type = 1;
        return true;
    }

    /** The push token that the user's device registered last through the gcm call ("" when none). */
    public synchronized String pushToken(int id) {
        return accounts.get(id).token;
    }

    // ---------------------------------------------------------------- accounts

    private Object register(Map<String, String> p) {
        String email = p.get("email") == null ? "" : p.get("email").trim();
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
            return error(4);
        }
        if (byEmail(email) != null) {
            return error(3);
        }
        if (p.get("password") == null || p.get("password").length() < 6) {
            return error(5);
        }
        Account a = new Account();
        a.id = accounts.size() + 1;
        a.email = email;
        a.password = p.get("password");
        // A tutor waits as -1 until the staff approve; anyone else is a student.
        a.type = "2".equals(p.get("usertype")) ? 2 : -1;
        a.apiKey = UUID.randomUUID().toString().replace("-", "");
        a.first = text(p.get("first"));
        a.last = text(p.get("last"));
        a.city = text(p.get("city"));
        a.country = text(p.get("country"));
        a.gender = text(p.get("gender"));
        a.phone = text(p.get("phone"));
        a.organization = text(p.get("organization"));
        accounts.put(a.id, a);
        return ok("user", profile(a));
    }

    private Object editUser(Account me, Map<String, String> p) {
        if (p.containsKey("first")) me.first = p.get("first");
        if (p.containsKey("last")) me.last = p.get("last");
        if (p.containsKey("phone")) me.phone = p.get("phone");
        if (p.containsKey("organization")) me.organization = p.get("organization");
        if (p.containsKey("gender")) me.gender = p.get("gender");
        if (p.containsKey("city")) me.city = p.get("city");
        if (p.containsKey("country")) me.country = p.get("country");
        if (p.containsKey("acceptsnew")) me.acceptsNew = number(p.get("acceptsnew"));
        if (p.containsKey("intro")) me.intro = p.get("intro");
        if (p.containsKey("mytutors")) me.myTutors = p.get("mytutors");
        return ok();
    }

    private Account byEmail(String email) {
        for (Account a : accounts.values()) {
            if (email != null && a.email.equalsIgnoreCase(email.trim())) {
                return a;
            }
        }
        return null;
    }

    private Account byKey(String apiKey) {
        for (Account a : accounts.values()) {
            if (a.apiKey.equals(apiKey)) {
                return a;
            }
        }
        return null;
    }

    /** The user's own profile (MyProfile's fields). */
    private Map<String, Object> profile(Account a) {
        int loves = 0;
        for (String like : profileLikes) {
            if (like.endsWith(">" + a.id)) {
                loves++;
            }
        }
        return reply("id", a.id, "email", a.email, "firstname", a.first, "lastname", a.last, "usertype", a.type,
                "picture", a.picture, "phonenumber", a.phone, "intro", a.intro, "mytutors", a.myTutors,
                "gender", a.gender, "city", a.city, "country", a.country, "organization", a.organization,
                "orglogo", a.orgLogo, "acceptsnew", a.acceptsNew, "loves_count", loves, "verified", a.verified,
                "apikey", a.apiKey);
    }

    /** Another user as me sees them (User's fields), with the connection between us. */
    private Map<String, Object> user(Account other, Account me) {
        Link link = link(me.id, other.id);
        return reply("id", other.id, "firstname", other.first, "lastname", other.last, "picture", other.picture,
                "intro", other.intro, "mytutors", other.myTutors, "city", other.city, "country", other.country,
                "orglogo", other.orgLogo, "acceptsnew", other.acceptsNew,
                "liked", profileLikes.contains(me.id + ">" + other.id) ? 1 : 0,
                "status", link == null ? NOT_CONNECTED : link.status,
                "userid", link == null ? 0 : link.requester, "friendid", link == null ? 0 : link.friend);
    }

    private Object level(Account a) {
        if (a == null) {
            return error(1);
        }
        int lessonCount = 0;
        for (Lesson l : lessons) {
            if (l.tutor == a.id || l.student == a.id) {
                lessonCount++;
            }
        }
        String level = lessonCount >= 50 ? "Level 3" : lessonCount >= 10 ? "Level 2" : lessonCount >= 1 ? "Level 1"
                : count(a, APPROVED) == 0 ? "Registered" : a.type == 2 ? "Added a tutor" : "Added a student";
        return ok("level", level);
    }

    // ---------------------------------------------------------------- people

    private Object search(Account me, int type, Map<String, String> p) {
        String name = text(p.get("name")).toLowerCase();
        List<Object> found = new ArrayList<>();
        for (Account a : accounts.values()) {
            if (a.type == type && a != me
                    && (name.isEmpty() || name.equals("%") || (a.first + " " + a.last).toLowerCase().contains(name))
                    && (text(p.get("gender")).isEmpty() || a.gender.equals(p.get("gender")))
                    && ("%".equals(p.get("country")) || a.country.equals(text(p.get("country"))))
                    && ("%".equals(p.get("city")) || a.city.equals(text(p.get("city"))))) {
                found.add(user(a, me));
            }
        }
        int limit = Math.max(1, number(p.get("limit")));
        int from = Math.min(found.size(), Math.max(0, number(p.get("start")) - 1) * limit);
        return ok("users", new ArrayList<>(found.subList(from, Math.min(found.size(), from + limit))));
    }

    private Object add(Account me, Account other) {
        if (other == null || other == me) {
            return error(1);
        }
        Link link = link(me.id, other.id);
        if (link == null) {
            link = new Link();
            links.add(link);
        } else if (link.status != REJECTED) {
            return ok();
        }
        link.requester = me.id;
        link.friend = other.id;
        link.status = PENDING;
        link.updated = System.currentTimeMillis();
        return ok();
    }

    private Object answer(Account me, int requester, int status) {
        Link link = link(me.id, requester);
        if (link == null || link.status != PENDING || link.friend != me.id) {
            return error(1);
        }
        link.status = status;
        link.updated = System.currentTimeMillis();
        return ok();
    }

    private Link link(int a, int b) {
        for (Link l : links) {
            if ((l.requester == a && l.friend == b) || (l.requester == b && l.friend == a)) {
                return l;
            }
        }
        return null;
    }

    /** The other users linked to me with that status, id >= start, by id, at most limit. */
    private List<Object> connections(Account me, int status, Map<String, String> p) {
        long since = p.containsKey("lastupdate") ? time(p.get("lastupdate"), p.get("timezone"), 0) : 0;
        TreeMap<Integer, Object> found = new TreeMap<>();
        for (Link l : links) {
            int other = l.requester == me.id ? l.friend : l.requester;
            if (l.status == status && (l.requester == me.id || l.friend == me.id) && other >= number(p.get("start"))
                    && l.updated >= since) {
                found.put(other, user(accounts.get(other), me));
            }
        }
        List<Object> page = new ArrayList<>(found.values());
        int limit = p.containsKey("limit") ? number(p.get("limit")) : page.size();
        return page.subList(0, Math.min(limit, page.size()));
    }

    private int count(Account me, int status) {
        int n = 0;
        for (Link l : links) {
            if (l.status == status && (l.requester == me.id || l.friend == me.id)) {
                n++;
            }
        }
        return n;
    }

    /** Users of the kind me searches, counted by country, or by city within the country given. */
    private List<Object> counts(Account me, String country) {
        int type = me.type == 1 ? 2 : 1;
        Map<String, Integer> counts = new TreeMap<>();
        for (Account a : accounts.values()) {
            if (a.type == type && (country == null || a.country.equals(country))) {
                String item = country == null ? a.country : a.city;
                counts.put(item, counts.containsKey(item) ? counts.get(item) + 1 : 1);
            }
        }
        List<Object> items = new ArrayList<>();
        for (Map.Entry<String, Integer> e : counts.entrySet()) {
            items.add(reply("item", e.getKey(), "count", e.getValue()));
        }
        return items;
    }

    // ---------------------------------------------------------------- lessons

    private Object addLesson(Map<String, String> p) {
        Lesson l = new Lesson();
        l.id = lessons.size() + 1;
        l.tutor = number(p.get("tutorid"));
        l.student = number(p.get("studentid"));
        l.zone = p.get("timezone");
        l.created = time(p.get("createdate"), l.zone, System.currentTimeMillis());
        for (int n = 1; n <= 5; n++) {
            l.range[n] = new int[] {number(p.get("fromsurah" + n)), number(p.get("fromayah" + n)),
                    number(p.get("tosurah" + n)), number(p.get("toayah" + n))};
            l.grade[n] = text(p.get("grade" + n));
            l.remarks[n] = text(p.get("remarks" + n));
        }
        lessons.add(l);
        return ok();
    }

    /** The student's lessons (of that tutor, unless 0) with id > start, by id, at most limit. */
    private List<Object> lessons(int student, int tutor, int start, int limit, String zone) {
        List<Object> found = new ArrayList<>();
        for (Lesson l : lessons) {
            if (l.student == student && (tutor == 0 || l.tutor == tutor) && l.id > start
                    && (limit <= 0 || found.size() < limit)) {
                Map<String, Object> json = reply("id", l.id, "createdate", format(l.created, zone), "studentid", l.student,
                        "tutorid", l.tutor, "viewed", l.viewed == null ? null : format(l.viewed, zone));
                for (int n = 1; n <= 5; n++) {
                    int likes = 0;
                    for (String like : feedLikes) {
                        if (like.endsWith(":" + l.id + ":" + n)) {
                            likes++;
                        }
                    }
                    json.put("lesson" + n, reply("fromsurah", l.range[n][0], "fromayah", l.range[n][1],
                            "tosurah", l.range[n][2], "toayah", l.range[n][3], "grade", l.grade[n],
                            "remarks", l.remarks[n], "likes_count", likes));
                }
                found.add(json);
            }
        }
        return found;
    }

    /** The latest 50 memorized ranges (werd 2) of other students, newest first. */
    private List<Object> newsfeed(Account me) {
        List<Lesson> recent = new ArrayList<>(lessons);
        recent.sort(Comparator.comparingLong((Lesson l) -> l.created).thenComparingInt(l -> l.id).reversed());
        List<Object> feed = new ArrayList<>();
        for (Lesson l : recent) {
            Account student = accounts.get(l.student);
            int[] r = l.range[2];
            if (student == null || student == me || r[0] == 0 || feed.size() == 50) {
                continue;
            }
            int likes = 0;
            for (String like : feedLikes) {
                if (like.endsWith(":" + l.id + ":2")) {
                    likes++;
                }
            }
            String surah = Quran.name(r[0]) + (r[2] != r[0] ? " - " + Quran.name(r[2]) : "");
            feed.add(reply("lessonid", l.id, "werdtype", 2, "surah", surah, "stufirstname", student.first,
                    "gender", student.gender, "stucountry", student.country, "stucity", student.city,
                    "createdate", format(l.created, l.zone), "likeCount", likes,
                    "liked", feedLikes.contains(me.id + ":" + l.id + ":2") ? 1 : 0,
                    "verses_count", Quran.verses(r[0], r[1], r[2], r[3])));
        }
        return feed;
    }

    // ---------------------------------------------------------------- chat

    private Object sendMessage(Account me, Map<String, String> p) {
        int receiver = number(p.get("receiver_id"));
        if (number(p.get("sender_id")) != me.id || !accounts.containsKey(receiver)) {
            return reply("success", 0, "error", 1, "error_msg", "unknown user");
        }
        Integer room = null;
        for (Map.Entry<Integer, String> r : rooms.entrySet()) {
            if (r.getValue().equals(me.id + "," + receiver) || r.getValue().equals(receiver + "," + me.id)) {
                room = r.getKey();
            }
        }
        if (room == null) {
            room = rooms.size() + 1;
            rooms.put(room, me.id + "," + receiver);
        }
        Message m = new Message();
        m.id = messages.size() + 1;
        m.chat = room;
        m.sender = me.id;
        m.text = text(p.get("message"));
        m.sent = System.currentTimeMillis();
        messages.add(m);
        return reply("success", 1, "error", 0, "error_msg", "", "chat_room", room(room),
                "message", message(m, p.get("timezone")));
    }

    /** chat_room_list/USER/ZONE/APIKEY: each room of the user with its latest message. */
    private Object chatRooms(List<String> path) {
        Account me = path.size() > 3 ? byKey(path.get(3)) : null;
        if (me == null || me.id != number(path, 1)) {
            return chatError();
        }
        List<Object> list = new ArrayList<>();
        for (Map.Entry<Integer, String> r : rooms.entrySet()) {
            if (("," + r.getValue() + ",").contains("," + me.id + ",")) {
                Message latest = null;
                for (Message m : messages) {
                    if (m.chat == r.getKey()) {
                        latest = m;
                    }
                }
                list.add(reply("chat_room", room(r.getKey()), "message", message(latest, path.get(2))));
            }
        }
        return reply("success", 1, "error", 0, "error_msg", "", "chat_room_list", list);
    }

    /** chat_message_list/USER/CHAT/BEFORE_ID/LIMIT/ZONE/APIKEY: older messages, newest first. */
    private Object chatMessages(List<String> path) {
        Account me = path.size() > 6 ? byKey(path.get(6)) : null;
        String room = rooms.get(number(path, 2));
        if (me == null || me.id != number(path, 1)) {
            return chatError();
        }
        List<Object> list = new ArrayList<>();
        boolean member = room != null && ("," + room + ",").contains("," + me.id + ",");
        for (int i = messages.size() - 1; i >= 0 && member && list.size() < number(path, 4); i--) {
            Message m = messages.get(i);
            if (m.chat == number(path, 2) && m.id < number(path, 3)) {
                list.add(message(m, path.get(5)));
            }
        }
        return reply("success", 1, "error", 0, "error_msg", "", "chat_message_list", list);
    }

    private Map<String, Object> chatError() {
        return reply("success", 0, "error", INVALID_APIKEY, "error_msg", "invalid apikey");
    }

    private Map<String, Object> room(int id) {
        return reply("id", id, "users_id", rooms.get(id));
    }

    private Map<String, Object> message(Message m, String zone) {
        return reply("message_id", m.id, "chat_id", m.chat, "sender_id", m.sender, "message", m.text,
                "sent_at", format(m.sent, zone), "is_read", m.read);
    }

    // ---------------------------------------------------------------- helpers

    private static Map<String, Object> reply(Object... pairs) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < pairs.length; i += 2) {
            map.put((String) pairs[i], pairs[i + 1]);
        }
        return map;
    }

    private static Map<String, Object> ok(Object... pairs) {
        Map<String, Object> map = reply("success", 1);
        map.putAll(reply(pairs));
        return map;
    }

    private static Map<String, Object> error(int code) {
        return reply("success", 0, "error", code);
    }

    private static String text(String s) {
        return s == null ? "" : s;
    }

    private static int number(String s) {
        try {
            return Integer.parseInt(s.trim());
        } catch (RuntimeException e) {
            return 0;
        }
    }

    private static int number(List<String> path, int index) {
        return path.size() > index ? number(path.get(index)) : 0;
    }

    /** A zone id as the app sends it ("/" may come as "*"); the server's own zone when unknown. */
    private static ZoneId zone(String id) {
        try {
            return ZoneId.of(id.replace('*', '/'));
        } catch (RuntimeException e) {
            return ZoneId.systemDefault();
        }
    }

    private static String format(long millis, String zone) {
        return DATE.format(Instant.ofEpochMilli(millis).atZone(zone(zone)));
    }

    private static long time(String text, String zone, long fallback) {
        try {
            return LocalDateTime.parse(text.trim(), DATE).atZone(zone(zone)).toInstant().toEpochMilli();
        } catch (RuntimeException e) {
            return fallback;
        }
    }
}
