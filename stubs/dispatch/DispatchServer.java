/*
 * Stand-in for the dispatch server, which can't be had: serves /soap_gateway/consumer, /producer and /acknowledger
 * on 127.0.0.1 the way the app's own code expects (see shared/notes/startup.md §2). Replies are built from the
 * data folder (stubs/dispatch/data, README there) and from the request.
 */
package dispatch;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Clock;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DispatchServer {

    /** Table downloads sent after the config on every Logon, in this order; each one is data/tables/TYPE.xml. */
    private static final String[] TABLES = {"TeamTableDownload", "JobTypeTableDownload", "OnholdReasonTableDownload",
            "RejectReasonTableDownload", "ResourceGroupTableDownload", "ResourceTableDownload",
            "AttributeTypeTableDownload", "GeofenceTableDownload", "RuleTableDownload", "LBSControlTableDownload"};
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    private static final Pattern NOW = Pattern.compile("\\{now(?:([+-]\\d+)m)?\\}");

    private final File dataDir;
    private final List<Recorded> recorded = new CopyOnWriteArrayList<>();
    private final Map<String, Deque<String>> queues = new HashMap<>();
    private HttpServer server;
    /** The server's own clock, which TimeSync replies read; a test may set it apart from this machine's. */
    private volatile Clock clock = Clock.systemDefaultZone();
    private int serial;
    private boolean log;

    public DispatchServer(File dataDir) {
        this.dataDir = dataDir;
    }

    public synchronized void start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        server.createContext("/soap_gateway/", this::handle);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public String getAddress() {
        return "http://127.0.0.1:" + getPort();
    }

    public synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    public List<Recorded> recorded() {
        return new ArrayList<>(recorded);
    }

    public List<Recorded> recorded(String messageType) {
        List<Recorded> list = new ArrayList<>();
        for (Recorded r : recorded) {
            if (r.type.equals(messageType)) {
                list.add(r);
            }
        }
        return list;
    }

    public void setClock(Clock clock) {
        this.clock = clock;
    }

    /** Queues a message for the device's next poll; bodyXml is what follows the MessageHeader. */
    public synchronized void queue(String deviceId, String domain, String type, String bodyXml) {
        String message = "S" + (++serial) + "-" + deviceId + "\0<?xml version=\"1.0\"?><Message><MessageHeader>"
                + "<MessageDomain>" + domain + "</MessageDomain><MessageType>" + type + "</MessageType>"
                + "<SourceType>Server</SourceType><SourceID>Server</SourceID>"
                + "<DestinationType>FieldDevice</DestinationType><DestinationID>" + deviceId + "</DestinationID>"
                + "<TimeStamp>" + LocalDateTime.now().format(TIME) + "</TimeStamp></MessageHeader>"
                + prepare(bodyXml) + "</Message>";
        queues.computeIfAbsent(deviceId, k -> new ArrayDeque<>()).add(message);
    }

    public void queueJob(String deviceId, String jobXml) {
        queue(deviceId, "Job", "NewJob", "<MessageBody>" + jobXml + "</MessageBody>");
    }

    public void queuePopUp(String deviceId, String id, String text) {
        queue(deviceId, "System", "PopUp", "<MessageBody><PopUp><ID>" + id + "</ID><Text>" + text + "</Text></PopUp></MessageBody>");
    }

    public void queueJobRecall(String deviceId, String jobId) {
        queue(deviceId, "Job", "JobRecall", "<MessageBody><Job><JobID>" + jobId + "</JobID></Job></MessageBody>");
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String[] f = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1).split("\0", 5);
        String device = f.length > 1 ? f[1] : "";
        String reply;
        if (f.length < 3 || !f[2].equalsIgnoreCase(md5(load("devices.properties").getProperty(device)))) {
            reply = "<InvalidPassword/>";
        } else if (path.equals("/soap_gateway/consumer")) {
            reply = consume(device, f.length > 4 ? f[4] : "");
        } else if (path.equals("/soap_gateway/producer")) {
            reply = poll(device);
        } else if (path.equals("/soap_gateway/acknowledger")) {
            recorded.add(new Recorded(device, "Ack", null, f.length > 3 ? f[3] : ""));
            reply = "<OK/>";
        } else {
            ex.sendResponseHeaders(404, -1);
            ex.close();
            return;
        }
        if (log) {
            System.out.println(path + " " + device + " -> " + reply.replace('\0', '|'));
        }
        byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "text/xml; charset=UTF-8");
        ex.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** Hands out one queued message, removed as it goes (the app acks every message it receives), or TIMEOUT. */
    private synchronized String poll(String device) {
        Deque<String> q = queues.get(device);
        return q == null || q.isEmpty() ? "TIMEOUT" : q.poll();
    }

    private String consume(String device, String xml) throws IOException {
        String type = element(xml, "MessageType");
        if (type.equals("Logon")) {
            queueLogon(device);
        } else if (type.equals("TimeSync")) {
            queue(device, "System", "TimeSync", "<MessageBody><TimeSync><ServerTime>" + LocalDateTime.now(clock).format(TIME)
                    + "</ServerTime><TimeSent>" + element(xml, "TimeSent") + "</TimeSent></TimeSync></MessageBody>");
        } else if (type.equals("SearchResourceGroup")) {
            queue(device, "System", "ResourceTableDownload", search(xml));
        }
        String jobId = element(xml, "JobID");
        recorded.add(new Recorded(device, type, jobId.isEmpty() ? null : jobId, xml));
        return "<OK/>";
    }

    /** Logon reply, config (Host = this server), the tables, then each job of the device not yet confirmed by it. */
    private synchronized void queueLogon(String device) throws IOException {
        Properties logon = load("logon.properties");
        queue(device, "Session", "Logon", "<MessageBody><Logon><SecondsWorkedThisWeek>" + logon.getProperty("SecondsWorkedThisWeek")
                + "</SecondsWorkedThisWeek><ServerBuildNumber>" + logon.getProperty("ServerBuildNumber")
                + "</ServerBuildNumber><Disclaimer>" + logon.getProperty("Disclaimer") + "</Disclaimer></Logon></MessageBody>");
        String config = read(new File(dataDir, "tables/ConfigTableDownload.xml")).replaceAll("<Host>.*?</Host>", "");
        queue(device, "System", "ConfigTableDownload", "<MessageBody><Host>" + getAddress() + "</Host>" + config + "</MessageBody>");
        for (String table : TABLES) {
            File file = new File(dataDir, "tables/" + table + ".xml");
            if (file.exists()) {
                queue(device, "System", table, "<MessageBody>" + read(file) + "</MessageBody>");
            }
        }
        File[] jobs = new File(dataDir, "jobs/" + device).listFiles((dir, name) -> name.endsWith(".xml"));
        if (jobs != null) {
            Arrays.sort(jobs);
            for (File file : jobs) {
                String job = read(file);
                if (!confirmed(device, element(job, "JobID"))) {
                    queueJob(device, job);
                }
            }
        }
    }

    private boolean confirmed(String device, String jobId) {
        for (Recorded r : recorded) {
            if (r.type.equals("NewJob") && r.deviceId.equals(device) && jobId.equals(r.jobId)) {
                return true;
            }
        }
        return false;
    }

    /** The data's resources whose description holds SearchStr (in ResourceGroupID if given), not to be stored. */
    private String search(String xml) throws IOException {
        String text = element(xml, "SearchStr").toLowerCase();
        String group = element(xml, "ResourceGroupID");
        String max = element(xml, "MaxResults");
        String table = read(new File(dataDir, "tables/ResourceTableDownload.xml"));
        StringBuilder found = new StringBuilder();
        int count = 0;
        Matcher m = Pattern.compile("<Resource>.*?</Resource>").matcher(table);
        while (m.find()) {
            String r = m.group();
            if (element(r, "Description").toLowerCase().contains(text) && (group.isEmpty() || group.equals(element(r, "ResourceGroupID")))) {
                found.append(r);
                count++;
            }
        }
        if (!max.isEmpty() && count > Integer.parseInt(max)) {
            return "<MessageBody><NumResults>" + count + "</NumResults></MessageBody>";
        }
        return "<MessageBody><Version>" + element(table, "Version") + "</Version><Overwrite>false</Overwrite><Save>false</Save>"
                + found + "</MessageBody>";
    }

    private static String element(String xml, String name) {
        Matcher m = Pattern.compile("<" + name + ">(.*?)</" + name + ">", Pattern.DOTALL).matcher(xml);
        return m.find() ? m.group(1).trim() : "";
    }

    private Properties load(String name) throws IOException {
        Properties p = new Properties();
        try (Reader r = new InputStreamReader(new FileInputStream(new File(dataDir, name)), StandardCharsets.UTF_8)) {
            p.load(r);
        }
        return p;
    }

    private static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    /**
     * Drops comments, puts everything on one line (the app trims each line and joins them) and fills in
     * {now}, {now+90m}, {now-30m} as yyyy-MM-dd HH:mm:ss in this machine's zone.
     */
    private static String prepare(String xml) {
        StringBuilder sb = new StringBuilder();
        for (String line : xml.replaceAll("(?s)<!--.*?-->", "").split("\r?\n")) {
            line = line.trim();
            if (line.isEmpty()) {
                continue;
            }
            if (sb.length() > 0 && sb.charAt(sb.length() - 1) != '>' && !line.startsWith("<")) {
                sb.append(' ');
            }
            sb.append(line);
        }
        Matcher m = NOW.matcher(sb);
        StringBuffer out = new StringBuffer();
        while (m.find()) {
            long minutes = m.group(1) == null ? 0 : Long.parseLong(m.group(1));
            m.appendReplacement(out, LocalDateTime.now().plusMinutes(minutes).format(TIME));
        }
        m.appendTail(out);
        return out.toString();
    }

    private static String md5(String password) {
        if (password == null) {
            return "-";
        }
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(password.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02X", b & 0xff));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    public static void main(String[] args) throws Exception {
        DispatchServer s = new DispatchServer(new File(args.length > 1 ? args[1] : "stubs/dispatch/data"));
        s.log = true;
        s.start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Stand-in dispatch server at " + s.getAddress());
        Thread.currentThread().join();
    }
}
