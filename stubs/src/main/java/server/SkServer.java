package server;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.zip.CRC32;

/**
 * Stand-in for the SK content server of the SK Java Client (its SyncStatus), served by {@link LocalServer}: a POST
 * whose form has an {@code application} field. The protocol is the one written at the top of SyncStatus; every
 * answer comes from the content folder and the request:
 * <ul>
 * <li>content: {@code FOLDER/CA/...} goes to every client; a channel is a folder {@code FOLDER/CH/<name>/}, known by
 * its name or by the {@code id=} line of its {@code channel.desc}. With a {@code segment} for which
 * {@code FOLDER/<segment>/} exists, that folder takes the place of FOLDER.</li>
 * <li>{@code application=channelManager}: subscribes, unsubscribes, enables or disables the sync of, or sets the
 * time-to-live of a channel for the client; kept in {@code FOLDER/uploads/<client>/channels.properties}
 * ({@code <channel>=<subscribed>,<syncEnabled>,<timeToLive>}). The answer tells the channel's new state.</li>
 * <li>{@code application=sync}: {@code activity=sync} sends CA/ and the channels the client has subscribed with the
 * sync enabled, {@code check} only their version (a CRC-32 of the paths and bytes), {@code grabPackage} the channel
 * named by {@code package}, {@code send} stores the {@code item}/{@code count} pairs in {@code messages.txt}. A
 * channel's {@code channel.desc} is sent with a {@code timeToLive=} line when the client set one.</li>
 * <li>the uploads of every request, {@code events} and {@code counts}, are added to {@code events.csv} and
 * {@code counts.xml} in {@code FOLDER/uploads/<client>/}.</li>
 * </ul>
 */
final class SkServer {

    /** A client id or segment: also a folder name, so no ".." */
    private static final String NAME = "[A-Za-z0-9_-][A-Za-z0-9_.-]*";

    private final File folder;

    SkServer(File folder) {
        this.folder = folder;
    }

    /**
     * @param body a form-encoded request
     * @return the form fields in order, or null when the body is not a request of the client
     */
    static List<String[]> parseForm(byte[] body) {
        List<String[]> form = new ArrayList<String[]>();
        String text = new String(body, StandardCharsets.ISO_8859_1);
        boolean fromClient = false;
        for (String field : text.split("&")) {
            int eq = field.indexOf('=');
            try {
                String name = URLDecoder.decode(eq < 0 ? field : field.substring(0, eq), "UTF-8");
                form.add(new String[] { name, eq < 0 ? "" : URLDecoder.decode(field.substring(eq + 1), "UTF-8") });
                fromClient |= name.equals("application");
            } catch (IllegalArgumentException | UnsupportedEncodingException e) {
                return null;
            }
        }
        return fromClient ? form : null;
    }

    /**
     * @return the answer to a request
     */
    synchronized byte[] answer(List<String[]> form) throws IOException {
        String client = get(form, "client");
        if (client == null || !client.matches(NAME)) {
            return error("no client");
        }
        File root = folder;
        String segment = get(form, "segment");
        if (segment != null && segment.matches(NAME) && new File(folder, segment).isDirectory()) {
            root = new File(folder, segment);
        }
        File uploads = new File(folder, "uploads/" + client);
        uploads.mkdirs();
        append(new File(uploads, "events.csv"), get(form, "events"));
        append(new File(uploads, "counts.xml"), get(form, "counts"));
        File stateFile = new File(uploads, "channels.properties");
        Properties channels = new Properties();
        if (stateFile.isFile()) {
            try (InputStream in = new FileInputStream(stateFile)) {
                channels.load(in);
            }
        }
        String application = get(form, "application");
        String activity = String.valueOf(get(form, "activity"));
        if ("channelManager".equals(application)) {
            String channel = findChannel(root, get(form, "channelId"));
            if (channel == null) {
                return error("unknown channel " + get(form, "channelId"));
            }
            String[] state = channels.getProperty(channel, "false,true,0").split(",");
            if (activity.equals("subscribeToChannel") || activity.equals("unsubscribeFromChannel")) {
                state[0] = String.valueOf(activity.startsWith("subscribe"));
            } else if (activity.equals("setClientChannelSyncEnabled") || activity.equals("setClientChannelSyncDisabled")) {
                state[1] = String.valueOf(activity.endsWith("Enabled"));
            } else if (activity.equals("setClientChannelTtl")) {
                try {
                    state[2] = String.valueOf(Integer.parseInt(String.valueOf(get(form, "timeToLive"))));
                } catch (NumberFormatException e) {
                    return error("bad timeToLive");
                }
            } else {
                return error("unknown activity " + activity);
            }
            channels.setProperty(channel, String.join(",", state));
            try (OutputStream out = new FileOutputStream(stateFile)) {
                channels.store(out, "channel=subscribed,syncEnabled,timeToLive");
            }
            return ok("channel=" + channel + "&subscribed=" + state[0] + "&syncEnabled=" + state[1]
                    + "&timeToLive=" + state[2], null);
        }
        if (!"sync".equals(application)) {
            return error("unknown application " + application);
        }
        if (activity.equals("send")) {
            StringBuilder message = new StringBuilder();
            String stamp = new SimpleDateFormat("yyyyMMdd-HHmmss").format(new Date());
            int count = 0;
            for (int i = 0; i < form.size(); i++) {
                if (form.get(i)[0].equals("item")) {
                    String itemCount = i + 1 < form.size() && form.get(i + 1)[0].equals("count") ? form.get(i + 1)[1] : "1";
                    message.append(stamp).append(' ').append(form.get(i)[1]).append(' ').append(itemCount).append('\n');
                    count++;
                }
            }
            append(new File(uploads, "messages.txt"), message.toString());
            return ok(String.valueOf(count), null);
        }
        Map<String, byte[]> files = new TreeMap<String, byte[]>();
        if (activity.equals("grabPackage")) {
            String channel = findChannel(root, get(form, "package"));
            if (channel == null) {
                return error("unknown package " + get(form, "package"));
            }
            addFiles(files, new File(root, "CH/" + channel), "CH/" + channel + "/", channels.getProperty(channel));
        } else if (activity.equals("sync") || activity.equals("check")) {
            addFiles(files, new File(root, "CA"), "CA/", null);
            String[] names = new File(root, "CH").list();
            for (int i = 0; names != null && i < names.length; i++) {
                String state = channels.getProperty(names[i], "false,true,0");
                if (state.startsWith("true,true,")) {
                    addFiles(files, new File(root, "CH/" + names[i]), "CH/" + names[i] + "/", state);
                }
            }
        } else {
            return error("unknown activity " + activity);
        }
        CRC32 crc = new CRC32();
        for (Map.Entry<String, byte[]> file : files.entrySet()) {
            crc.update(file.getKey().getBytes(StandardCharsets.UTF_8));
            crc.update(file.getValue());
        }
        return ok(Long.toHexString(crc.getValue()), activity.equals("check") ? null : files);
    }

    /**
     * @return the folder name of the channel with that name or id, or null
     */
    private static String findChannel(File root, String id) throws IOException {
        String[] names = new File(root, "CH").list();
        for (int i = 0; id != null && names != null && i < names.length; i++) {
            File desc = new File(root, "CH/" + names[i] + "/channel.desc");
            if (names[i].equals(id) || desc.isFile() && Files.readAllLines(desc.toPath()).contains("id=" + id)) {
                return names[i];
            }
        }
        return null;
    }

    /**
     * Adds the files below a folder; a channel.desc gets the client's time-to-live when it set one.
     */
    private static void addFiles(Map<String, byte[]> files, File dir, String path, String state) throws IOException {
        String[] names = dir.list();
        for (int i = 0; names != null && i < names.length; i++) {
            File file = new File(dir, names[i]);
            if (file.isDirectory()) {
                addFiles(files, file, path + names[i] + "/", null);
            } else {
                byte[] data = Files.readAllBytes(file.toPath());
                String ttl = state != null ? state.substring(state.lastIndexOf(',') + 1) : "0";
                if (names[i].equals("channel.desc") && !ttl.equals("0")) {
                    String desc = new String(data, StandardCharsets.UTF_8);
                    data = (desc + (desc.endsWith("\n") || desc.isEmpty() ? "" : "\n") + "timeToLive=" + ttl + "\n")
                            .getBytes(StandardCharsets.UTF_8);
                }
                files.put(path + names[i], data);
            }
        }
    }

    private static String get(List<String[]> form, String name) {
        for (String[] field : form) {
            if (field[0].equals(name)) {
                return field[1];
            }
        }
        return null;
    }

    private static void append(File file, String text) throws IOException {
        if (text != null && !text.isEmpty()) {
            try (OutputStream out = new FileOutputStream(file, true)) {
                out.write(text.getBytes(StandardCharsets.UTF_8));
            }
            System.out.println("SK: stored " + text.length() + " characters in " + file);
        }
    }

    private static byte[] error(String reason) {
        System.out.println("SK: ERROR " + reason);
        return ("ERROR " + reason + "\n").getBytes(StandardCharsets.UTF_8);
    }

    private static byte[] ok(String info, Map<String, byte[]> files) throws IOException {
        if (files == null) {
            files = new TreeMap<String, byte[]>();
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(("OK " + files.size() + " " + info + "\n").getBytes(StandardCharsets.UTF_8));
        for (Map.Entry<String, byte[]> file : files.entrySet()) {
            out.write(("FILE " + file.getValue().length + " " + file.getKey() + "\n").getBytes(StandardCharsets.UTF_8));
            out.write(file.getValue());
        }
        System.out.println("SK: OK " + files.size() + " " + info);
        return out.toByteArray();
    }
}
