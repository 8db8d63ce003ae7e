/*
 * Stand-in for an LG webOS TV in Developer Mode, a device these machines lack.
 * It binds 127.0.0.1 only: the key server on 9991 serves an RSA key encrypted with a
 * passphrase made at start, and SSH on 9922 lets user "prisoner" in with that key alone,
 * with SFTP and the four commands that LgInstaller sends, over a folder that stands for the TV's root.
 */
package lgtv;

import com.jcraft.jsch.JSch;
import com.jcraft.jsch.KeyPair;
import com.sun.net.httpserver.HttpServer;

import org.apache.sshd.common.config.keys.KeyUtils;
import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.apache.sshd.common.util.buffer.ByteArrayBuffer;
import org.apache.sshd.server.Environment;
import org.apache.sshd.server.ExitCallback;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.channel.ChannelSession;
import org.apache.sshd.server.command.Command;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class StandInTv {
    private static final String HOST = "127.0.0.1";
    private static final Pattern MKDIR = Pattern.compile("/usr/bin/test -d (\\S+) \\|\\| /bin/mkdir -p (\\S+)");
    private static final Pattern INSTALL = Pattern.compile(
        "/usr/bin/luna-send-pub -i luna://com\\.webos\\.appInstallService/dev/install '\\{.*\"ipkUrl\":\"([^\"]+)\".*\\}'");
    private static final Pattern REMOVE = Pattern.compile("/bin/rm -f \"([^\"]+)\"");
    private static final Pattern LAUNCH = Pattern.compile(
        "/usr/bin/luna-send-pub -n 1 luna://com\\.webos\\.applicationManager/launch '\\{\"id\":\"([^\"]+)\"\\}'");

    public final String passphrase;
    /** IPK file name to its size, for each package installed. */
    public final Map<String, Long> installed = new ConcurrentHashMap<>();
    public final List<String> launched = new CopyOnWriteArrayList<>();
    private final Path root;
    private final HttpServer keyServer;
    private final SshServer ssh;

    private StandInTv(Path root) throws Exception {
        this.root = root;
        SecureRandom random = new SecureRandom();
        StringBuilder pass = new StringBuilder();
        for (int i = 0; i < 6; i++) {
            pass.append("ABCDEFGHJKLMNPQRSTUVWXYZ23456789".charAt(random.nextInt(32)));
        }
        passphrase = pass.toString();

        KeyPair pair = KeyPair.genKeyPair(new JSch(), KeyPair.RSA, 2048);
        ByteArrayOutputStream key = new ByteArrayOutputStream();
        pair.writePrivateKey(key, passphrase.getBytes(StandardCharsets.UTF_8));
        PublicKey allowed = new ByteArrayBuffer(pair.getPublicKeyBlob()).getRawPublicKey();

        keyServer = HttpServer.create(new InetSocketAddress(HOST, 9991), 0);
        keyServer.createContext("/webos_rsa", exchange -> {
            exchange.sendResponseHeaders(200, key.size());
            try (OutputStream body = exchange.getResponseBody()) {
                key.writeTo(body);
            }
        });
        keyServer.start();

        ssh = SshServer.setUpDefaultServer();
        ssh.setHost(HOST);
        ssh.setPort(9922);
        ssh.setKeyPairProvider(new SimpleGeneratorHostKeyProvider());
        ssh.setPublickeyAuthenticator((user, offered, session) ->
            "prisoner".equals(user) && KeyUtils.compareKeys(allowed, offered));
        ssh.setFileSystemFactory(new VirtualFileSystemFactory(root));
        ssh.setSubsystemFactories(Collections.singletonList(new SftpSubsystemFactory()));
        ssh.setCommandFactory((channel, command) -> new Exec(command));
        ssh.start();
    }

    public static StandInTv start(Path root) throws Exception {
        StandInTv tv = new StandInTv(root);
        System.out.println("Stand-in TV on " + HOST + ", key server 9991, SSH 9922, root " + root);
        System.out.println("Passphrase: " + tv.passphrase);
        return tv;
    }

    public void stop() throws IOException {
        keyServer.stop(0);
        ssh.stop(true);
    }

    public static void main(String[] args) throws Exception {
        start(Files.createTempDirectory("lg-tv"));
        Thread.currentThread().join();
    }

    private Path local(String tvPath) {
        return root.resolve(tvPath.substring(1));
    }

    private final class Exec implements Command {
        private final String command;
        private OutputStream out;
        private OutputStream err;
        private ExitCallback exit;

        Exec(String command) {
            this.command = command;
        }

        @Override
        public void setInputStream(InputStream in) {
        }

        @Override
        public void setOutputStream(OutputStream out) {
            this.out = out;
        }

        @Override
        public void setErrorStream(OutputStream err) {
            this.err = err;
        }

        @Override
        public void setExitCallback(ExitCallback exit) {
            this.exit = exit;
        }

        @Override
        public void start(ChannelSession channel, Environment env) throws IOException {
            System.out.println("TV exec: " + command);
            int code = run();
            if (code >= 0) {
                exit.onExit(code);
            }
        }

        /** Does the command's work; -1 leaves the channel open, as luna-send-pub -i does. */
        private int run() throws IOException {
            Matcher m;
            if ((m = MKDIR.matcher(command)).matches()) {
                Files.createDirectories(local(m.group(2)));
                return 0;
            }
            if ((m = INSTALL.matcher(command)).matches()) {
                Path ipk = local(m.group(1));
                if (!Files.isRegularFile(ipk)) {
                    return reply(1, "{\"returnValue\":false,\"errorText\":\"install failed: no " + m.group(1) + "\"}");
                }
                // Any regular file is recorded as installed without reading its contents, unlike
                // webOS's install service, which unpacks and checks the IPK and rejects an invalid
                // one.
                long size = Files.size(ipk);
                installed.put(ipk.getFileName().toString(), size);
                System.out.println("TV installed " + ipk.getFileName() + " (" + size + " bytes)");
                return reply(-1, "{\"details\":{\"state\":\"installed\"},\"returnValue\":true}");
            }
            if ((m = REMOVE.matcher(command)).matches()) {
                Files.deleteIfExists(local(m.group(1)));
                return 0;
            }
            if ((m = LAUNCH.matcher(command)).matches()) {
                // Once anything is installed, a launch succeeds for any app id, unlike webOS's
                // application manager, which fails for an id that is not installed.
                if (installed.isEmpty()) {
                    return reply(1, "{\"returnValue\":false,\"errorText\":\"launch failed: nothing installed\"}");
                }
                launched.add(m.group(1));
                System.out.println("TV launched " + m.group(1));
                return reply(0, "{\"returnValue\":true}");
            }
            // Only the four command shapes above are carried out. Any other command, even one a
            // real TV shell would run, gets a not-found message and exit code 127.
            err.write(("sh: " + command.split(" ")[0] + ": not found\n").getBytes(StandardCharsets.UTF_8));
            err.flush();
            return 127;
        }

        private int reply(int code, String line) throws IOException {
            out.write((line + "\n").getBytes(StandardCharsets.UTF_8));
            out.flush();
            return code;
        }

        @Override
        public void destroy(ChannelSession channel) {
        }
    }
}
