package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;

/**
 * Starts the stand-ins for the app's outside programs on loopback (classroom PC program and students' service on
 * 127.0.0.2, web services on 127.0.0.1) and turns lines typed on standard input into the events their users would start.
 */
public final class StandIns {
    public static final int PC_UDP = 37372, PC_TCP = 37373, PC_FTP = 37376, PC_HTTP = 37375, STUDENTS = 39128, WEB = Integer.getInteger("standin.web", 37380);

    static final String HELP = "PC: edit TEXT | size W H | stopmedia | customapp 0|1 | disconnect | ppt NAME [SLIDES] | slide N"
            + " | pptclose | pcstate\nstudents: enter ID [NAME] | leave ID | rename ID NAME | remove ID | clear | roster"
            + " | say ID TEXT | lockstate\nquit";

    private StandIns() {
    }

    public static void main(String[] args) throws Exception {
        File base = new File("target/standins");
        PcProgram pc = new PcProgram("Classroom PC", new File(base, "pc"));
        StudentsService students = new StudentsService(new File("stubs/servers/students.json"), new File(base, "students"));
        WebServices web = new WebServices(System.getProperty("standin.latest", "V5.2.1.0"), new File(base, "web"));
        pc.start(PC_UDP, PC_TCP, PC_FTP, PC_HTTP);
        students.start(STUDENTS);
        web.start(WEB);
        System.out.println(HELP);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; ; ) {
            line = in.readLine();
            if (line == null) { // no input (started in the background): keep serving
                Thread.sleep(Long.MAX_VALUE);
            }
            line = line.trim();
            if (line.equals("quit")) break;
            try {
                if (!line.isEmpty() && !pc.command(line) && !students.command(line)) System.out.println(HELP);
            } catch (Exception e) {
                System.out.println("error: " + e + "\n" + HELP);
            }
        }
        pc.stop();
        students.stop();
        web.stop();
        System.exit(0);
    }
}
