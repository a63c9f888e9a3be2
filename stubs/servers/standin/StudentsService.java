package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import static standin.Wire.SC;
import static standin.Wire.j;

/**
 * Stand-in for the students' service (the classroom's student-tablet hub on the PC), which can't be had here.
 * TCP on the PC's address (Wire.PC) with the app's framing: registration, the roster from a data file, the student tools
 * (MsgSwitchButton), class events (MsgEtiantian*), Q&A, reviews and a student's screen. Students answer as the
 * roster's online students would; nothing is canned.
 */
public class StudentsService {
    static final String W = "students";

    /** A student of the roster (students.json: id, name, photo, online). */
    public static class Student {
        public String id, name, photo;
        public boolean online;
    }

    public final List<Student> students = new CopyOnWriteArrayList<>();
    public final Map<String, Integer> counts = new ConcurrentHashMap<>();
    /** Open student tools by MsgSwitchButton task id. */
    public final Map<Integer, Boolean> tasks = new ConcurrentHashMap<>();
    public final List<String> log = Collections.synchronizedList(new ArrayList<>());
    public volatile JsonObject teacher, lastReview;
    public volatile String registeredId;
    public volatile boolean screensLocked;
    public volatile int qaImages, miracastFrames;
    /** The race session the students answer in (RaceActivity), 0 when none runs. */
    public volatile long raceSession;
    public final File dir;

    private final Wire.Server tcp = new Wire.Server(W, c -> { }, this::onMsg);
    private final ScheduledExecutorService timer = Wire.timer();
    private final Map<Integer, Long> opened = new ConcurrentHashMap<>();
    private final List<ScheduledFuture<?>> raceAnswers = new CopyOnWriteArrayList<>();
    private String[] taskUsers;
    private ScheduledFuture<?> screen;
    private long desktopLiveBegin;
    public int port;

    public StudentsService(File roster, File dir) throws IOException {
        this.dir = dir;
        dir.mkdirs();
        students.addAll(Wire.GSON.<List<Student>>fromJson(new String(Files.readAllBytes(roster.toPath()), StandardCharsets.UTF_8),
                new TypeToken<List<Student>>() { }.getType()));
    }

    public void start(int port) throws IOException {
        this.port = tcp.start(port);
        timer.scheduleAtFixedRate(() -> tcp.all(SC + "MsgHDHeartbeat", j(), null), 10, 10, TimeUnit.SECONDS);
        Wire.log(W, "TCP " + this.port + ", " + students.size() + " students");
    }

    public void stop() throws IOException {
        timer.shutdownNow();
        tcp.stop();
    }

    public int count(String simpleName) {
        return counts.getOrDefault(simpleName, 0);
    }

    public Student find(String id) {
        for (Student s : students) if (s.id.equals(id)) return s;
        return null;
    }

    private List<Student> online() {
        List<Student> l = new ArrayList<>();
        for (Student s : students) if (s.online) l.add(s);
        return l;
    }

    private void note(String s) {
        log.add(s);
        Wire.log(W, s);
    }

    private void all(String cls, Object... kv) {
        tcp.all(SC + cls, j(kv), null);
    }

    private void onMsg(Wire.Conn c, Wire.M m) {
        counts.merge(m.name, 1, Integer::sum);
        int a = m.i("action");
        switch (m.name) {
            case "MsgHDRegisterInfo":
                registeredId = m.s("uniqueId");
                c.send(SC + "MsgHDSessionInfo", j("userType", m.i("userType"), "uniqueId", registeredId), null);
                break;
            case "MsgHDTeacherInfo":
                teacher = m.f;
                sendRoster();
                break;
            case "MsgSwitchButton":
                switchButton(a, m.i("taskId"), Wire.GSON.fromJson(m.f.get("userIds"), String[].class));
                break;
            case "MsgQA":
                if (a == 0) all("MsgQA", "action", 1, "err", online().isEmpty() ? "No student is online" : null);
                else if (a == 2 && m.data != null) {
                    qaImages++;
                    try {
                        Files.write(new File(dir, "qa" + qaImages + ".jpg").toPath(), m.data);
                    } catch (IOException e) {
                        note("can't store the Q&A image: " + e);
                    }
                    note("Q&A image " + m.data.length + " B sent to " + online().size() + " students");
                }
                break;
            case "MsgEtiantian":
                etiantian(a);
                break;
            case "MsgEtiantianRace":
                race(a, m.l("sessionId"));
                break;
            case "MsgReview":
                lastReview = m.f;
                break;
            default: // taken (logged by the server): MsgEtiantianRandom, class and user changes
        }
    }

    public void sendRoster() {
        all("MsgStudentRoster", "students", students);
    }

    /** A student enters (online), leaves, or changes name/photo; unknown ids join the roster. */
    public void update(String id, String name, String photo, boolean online) {
        Student s = find(id);
        if (s == null) {
            s = new Student();
            s.id = id;
            students.add(s);
        }
        if (name != null) s.name = name;
        if (photo != null) s.photo = photo;
        s.online = online;
        all("MsgUpdateStudentInfo", "id", id, "name", s.name, "photo", s.photo, "online", online);
    }

    public void remove(String id) {
        Student s = find(id);
        if (s != null) students.remove(s);
        all("MsgRemoveStudent", "id", id);
    }

    public void clearRoster() {
        students.clear();
        all("MsgClearStudentRoster");
    }

    /** A student sends data to the teacher. */
    public void say(String id, String content) {
        all("MsgTeacherStudent", "toTeacher", true, "fromUser", id, "content", content);
    }

    /** The service asks the tablet for its lock state (MsgEtiantian 305). */
    public void askLockState() {
        all("MsgEtiantian", "action", 305);
    }

    private static final int[] TASKS = {1, 2, 11, 5, 9, 6, 13, 7, 14};
    private static final String[] FLAGS = {"taskTestActivated", "taskRaceActivated", "taskRandomActivated", "taskDesktopLiveActivated",
            "taskLockAllActivated", "taskDemonstrateActivated", "taskDemonstrate2Activated", "taskMiracastActivated", "hourglassActivated"};

    private void switchButton(int action, int task, String[] users) {
        if (users != null) {
            for (String id : users) {
                Student s = find(id);
                if (s == null || !s.online) {
                    all("MsgSwitchButton", "action", 2, "taskId", task, "err", "Student " + id + " is not online");
                    return;
                }
            }
        }
        boolean open = action == 1;
        if (task == 12) { // shut down all students
            for (Student s : online()) update(s.id, null, null, false);
            return;
        }
        if (task == 5 && open) desktopLiveBegin = System.currentTimeMillis() / 1000;
        if (task == 5 && !open && Boolean.TRUE.equals(tasks.get(5)))
            all("MsgDesktopLiveResult", "teacherId", teacher != null ? teacher.get("teacherId") : null,
                    "beginTime", desktopLiveBegin, "endTime", System.currentTimeMillis() / 1000);
        if (task == 9) screensLocked = open;
        if (task == 7 || task == 13) {
            if (open && users != null && users.length > 0) startScreen(find(users[0]));
            else stopScreen();
        }
        if (open && users != null) taskUsers = users;
        tasks.put(task, open);
        sendState();
    }

    private void sendState() {
        JsonObject o = new JsonObject();
        JsonArray param = new JsonArray();
        boolean users = false;
        for (int i = 0; i < TASKS.length; i++) {
            boolean on = Boolean.TRUE.equals(tasks.get(TASKS[i]));
            o.addProperty(FLAGS[i], on);
            users |= on && (TASKS[i] == 6 || TASKS[i] == 7 || TASKS[i] == 13);
        }
        if (users && taskUsers != null)
            for (String id : taskUsers) param.add(j("id", id, "name", find(id) != null ? find(id).name : null));
        o.add("param", param);
        tcp.all(SC + "MsgSwitchButtonState", o, null);
    }

    /** A student's screen: MsgMiracastConfig, then frames at 10 fps (a key frame every 2 s) until closed. */
    private synchronized void startScreen(Student s) {
        stopScreen();
        int w = 1280, h = 800;
        all("MsgMiracastConfig", "width", w, "height", h, "frameRate", 10, "bitrate", 1000000);
        int[] n = {0};
        int seed = s.id.hashCode();
        screen = timer.scheduleAtFixedRate(() -> {
            boolean key = n[0] % 20 == 0;
            tcp.all(SC + "MsgMiracastData", j("keyFrame", key), Wire.frame(n[0]++, key, w, h, seed));
            miracastFrames++;
        }, 0, 100, TimeUnit.MILLISECONDS);
        note("screen of " + s.name + " shown");
    }

    private synchronized void stopScreen() {
        if (screen != null) {
            screen.cancel(false);
            screen = null;
            all("MsgHDMiracastStop");
        }
    }

    /** Class events: windows open (confirmed) and close with the results the online students produced meanwhile. */
    private void etiantian(int a) {
        long now = System.currentTimeMillis();
        int openAck = a == 1 ? 7 : a == 4 ? 9 : a == 101 ? 103 : a == 201 ? 203 : 0;
        if (openAck > 0) {
            opened.put(a, now);
            all("MsgEtiantian", "action", openAck);
            return;
        }
        if (a == 301 || a == 302) {
            screensLocked = a == 301;
            all("MsgEtiantian", "action", screensLocked ? 303 : 304);
            return;
        }
        int openedBy = a == 2 ? 1 : a == 5 ? 4 : a == 102 ? 101 : a == 202 ? 201 : 0;
        if (openedBy == 0) {
            note("event " + a + " taken");
            return;
        }
        Long begin = opened.remove(openedBy);
        List<Student> on = online();
        if (begin != null) Collections.shuffle(on, new java.util.Random(begin)); // who answers first
        if (begin != null && !on.isEmpty()) {
            JsonObject r = j("begin_time", begin, "end_time", now);
            JsonArray list = new JsonArray();
            for (int i = 0; i < on.size(); i++) {
                Student s = on.get(i);
                long t = begin + 700L * (i + 1); // each student answers a little later than the previous one
                if (a == 2 && t <= now) list.add(j("student_id", s.id, "student_name", s.name, "answer_time", String.valueOf(t)));
                if (a == 102) list.add(j("student_id", s.id, "vote_time", String.valueOf(Math.min(t, now)), "option",
                        String.valueOf("ABCD".charAt((int) ((begin + i) % 4)))));
                if (a == 202) list.add(j("student_id", s.id));
            }
            r.add("students", list);
            if (a == 5) {
                Student s = on.get((int) ((now - begin) % on.size()));
                r = j("begin_time", begin, "end_time", now, "student_id", s.id, "student_name", s.name);
            }
            all("MsgEtiantian", "action", a == 2 ? 3 : a == 5 ? 6 : a == 102 ? 105 : 11, "jsonObject", r.toString());
        }
        all("MsgEtiantian", "action", a == 2 ? 8 : a == 5 ? 10 : a == 102 ? 104 : 204);
    }

    /** RaceActivity: every online student buzzes in, one after another, until the race of that session stops. */
    private void race(int a, long session) {
        if (a != 1 && session != raceSession) return;
        for (ScheduledFuture<?> f : raceAnswers) f.cancel(false);
        raceAnswers.clear();
        raceSession = a == 1 ? session : 0;
        if (a != 1) return;
        List<Student> on = online();
        Collections.shuffle(on, new java.util.Random(session));
        for (int i = 0; i < on.size(); i++) {
            Student s = on.get(i);
            raceAnswers.add(timer.schedule(() -> all("MsgEtiantianRace", "action", 2, "sessionId", session, "uid", s.id,
                    "name", s.name, "photo", s.photo), 300L * (i + 1), TimeUnit.MILLISECONDS));
        }
    }

    /** A line typed on standard input; false if it isn't a students' command. */
    public boolean command(String line) {
        String[] p = line.trim().split("\\s+", 3);
        String id = p.length > 1 ? p[1] : null, rest = p.length > 2 ? p[2] : null;
        switch (p[0]) {
            case "enter":
                update(id, rest, null, true);
                return true;
            case "leave":
                update(id, null, null, false);
                return true;
            case "rename":
                Student s = find(id);
                update(id, rest, null, s != null && s.online);
                return true;
            case "remove":
                remove(id);
                return true;
            case "clear":
                clearRoster();
                return true;
            case "roster":
                sendRoster();
                return true;
            case "say":
                say(id, rest);
                return true;
            case "lockstate":
                askLockState();
                return true;
            default:
                return false;
        }
    }
}
