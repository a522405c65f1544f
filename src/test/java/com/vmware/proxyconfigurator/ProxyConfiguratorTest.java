/*
 * These tests drive the proxy configurator against a registry text file and an empty PKCS12 key
 * store, both created in a temp folder. ProxyConfigHttpServer runs on its own thread and is
 * stopped with stop(). Configurator runs as a separate JVM process. Each test posts a notification
 * to /pcnotification, then checks the endpoints map file and the trusted certificate file the
 * server writes. post() retries until the server listens, so no test has to wait for startup.
 */
package com.vmware.proxyconfigurator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.HashSet;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs the proxy configurator as the program joins it, against a CM registry
 * file and a key store made in a temp folder.
 */
public class ProxyConfiguratorTest {
   /**
    * Matches the stub Notification schema; SERVICESPECCHANGED is the only MessageId value, so
    * replacing it with OTHER yields a message whose id is null.
    */
   private static final String CHANGED =
         "<notification schemaVersion=\"1.0\"><message id=\"SERVICESPECCHANGED\">changed</message></notification>";

   @Rule
   public TemporaryFolder tmp = new TemporaryFolder();

   private int port;
   private File registry;
   private File keyStore;
   private File endpointsMap;
   private File trustedCerts;

   @Before
   public void setUp() throws Exception {
      // Port 0 makes the OS pick a free port; the socket is closed at once so the server under
      // test can bind it.
      try (ServerSocket socket = new ServerSocket(0)) {
         port = socket.getLocalPort();
      }
      registry = tmp.newFile("services.txt");
      // Service a has two endpoints on one host with different certificates, b uses plain http,
      // and local and ip point at this machine, which the expected map leaves out.
      write(registry, "# serviceId url sslTrust...\n"
            + "a https://remote-a.example:8443/a certA1 certA2\n"
            + "a https://remote-a.example:8443/a2 certA3\n"
            + "b http://remote-b.example/b certB\n"
            + "local https://localhost/l certL\n"
            + "ip https://127.0.0.1/i certI\n");
      keyStore = tmp.newFile("trust.p12");
      KeyStore store = KeyStore.getInstance("PKCS12");
      // Loading null creates an empty store; it is saved with password "secret", so a server given
      // "wrong" cannot load it.
      store.load(null, null);
      try (OutputStream out = new FileOutputStream(keyStore)) {
         store.store(out, "secret".toCharArray());
      }
      // Only paths are set here, not files, so a test can assert that nothing was written.
      endpointsMap = new File(tmp.getRoot(), "endpoints.map");
      trustedCerts = new File(tmp.getRoot(), "certs.pem");
   }

   @Test
   public void configuratorChecksArgsThenStartsFromPropertiesFile() throws Exception {
      // Run with no arguments, Configurator is expected to exit with 1 and print usage; its output
      // is piped only in this case.
      Process wrongArgs = configurator();
      assertTrue(wrongArgs.waitFor(30, TimeUnit.SECONDS));
      assertEquals(1, wrongArgs.exitValue());
      assertTrue(new String(wrongArgs.getInputStream().readAllBytes(),
            StandardCharsets.UTF_8).contains("Args: propertiesFile"));

      File props = tmp.newFile("pc.properties");
      write(props, "pc.httpPort=" + port + "\npc.keystore=" + keyStore
            + "\npc.storepass=secret\npc.cmurl=" + registry.toURI()
            + "\npc.endpointsMapFile=" + endpointsMap + "\npc.trustedCertFile="
            + trustedCerts + "\n");
      Process started = configurator(props.getPath());
      try {
         // post() retries while the child JVM is still starting.
         assertEquals(200, post("/pcnotification", CHANGED));
         assertTrue(read(endpointsMap).contains("/b \t remotessl \t remote-b.example"));
      } finally {
         // Kills the child process even when an assertion fails, so it does not hold the port
         // after the test.
         started.destroy();
      }
   }

   @Test
   public void notificationRewritesBothFilesLeavingOutThisMachine() throws Exception {
      ProxyConfigHttpServer server = server("secret");
      Thread running = start(server);
      assertEquals(200, post("/pcnotification", CHANGED));

      // The lines are compared as sets because the test does not fix their order.
      assertEquals(new HashSet<String>(Arrays.asList(
            "/a \t remotessl \t remote-a.example:8443 \t reject \t allow",
            "/a2 \t remotessl \t remote-a.example:8443 \t reject \t allow",
            "/b \t remotessl \t remote-b.example \t reject \t allow")),
            new HashSet<String>(Arrays.asList(read(endpointsMap).split("\n"))));
      // each host keeps the certificates of its first endpoint
      String certs = read(trustedCerts);
      String a = pem("certA1") + pem("certA2");
      // The host order in the file is not fixed, so both orders are accepted; certA3 from a's
      // second endpoint must not appear.
      assertTrue(certs.equals(a + pem("certB")) || certs.equals(pem("certB") + a));

      // removed endpoints and replaced certificates leave the files
      write(registry, "a https://remote-a.example:8443/a certA9\n");
      assertEquals(200, post("/pcnotification", CHANGED));
      stop(server, running);
      assertEquals("/a \t remotessl \t remote-a.example:8443 \t reject \t allow\n",
            read(endpointsMap));
      assertEquals(pem("certA9"), read(trustedCerts));
   }

   @Test
   public void otherIdOrBadBodyWritesNothing() throws Exception {
      ProxyConfigHttpServer server = server("secret");
      Thread running = start(server);
      // The responses are ignored; only the absence of both files is checked.
      post("/pcnotification", CHANGED.replace("SERVICESPECCHANGED", "OTHER"));
      post("/pcnotification", "not a notification");
      stop(server, running);
      assertFalse(endpointsMap.exists() || trustedCerts.exists());
   }

   @Test
   public void unloadableKeyStoreLeavesNotificationUnserved() throws Exception {
      ProxyConfigHttpServer server = server("wrong");
      Thread running = start(server);
      // The key store cannot be loaded with this password, and the test expects 404, no handler at
      // the path, rather than an error status.
      assertEquals(404, post("/pcnotification", CHANGED));
      stop(server, running);
   }

   private ProxyConfigHttpServer server(String storePass) {
      return new ProxyConfigHttpServer(port, keyStore.getPath(), storePass,
            registry.toURI().toString(), endpointsMap.getPath(),
            trustedCerts.getPath());
   }

   private Thread start(ProxyConfigHttpServer server) {
      // start() blocks until the server stops, so it needs a thread of its own.
      Thread running = new Thread(server::start);
      running.start();
      return running;
   }

   // start() waits until the server is stopped
   private void stop(ProxyConfigHttpServer server, Thread running)
         throws InterruptedException {
      server.stop();
      // Waits at most 10 seconds; the assertion then fails if start() has not returned after
      // stop().
      running.join(10000);
      assertFalse(running.isAlive());
   }

   private Process configurator(String... args) throws IOException {
      // Uses the test's own java binary and class path so the child finds Configurator and its
      // dependencies.
      String[] command = {
         System.getProperty("java.home") + "/bin/java", "-cp",
         System.getProperty("java.class.path"), Configurator.class.getName() };
      ProcessBuilder builder = new ProcessBuilder(command);
      builder.command().addAll(Arrays.asList(args));
      // Output is piped only for the no-argument run that reads the usage text; otherwise it is
      // discarded, so a full pipe buffer cannot block the child.
      return builder.redirectErrorStream(true)
            .redirectOutput(args.length == 0 ? ProcessBuilder.Redirect.PIPE
                  : ProcessBuilder.Redirect.DISCARD).start();
   }

   // posts once the server listens
   private int post(String path, String body) throws Exception {
      // Up to 101 attempts 200 ms apart, about 20 seconds in all; only ConnectException is
      // retried, and any other error propagates at once.
      for (int tries = 0;; tries++) {
         HttpURLConnection connection = (HttpURLConnection) new URL(
               "http://localhost:" + port + path).openConnection();
         connection.setDoOutput(true);
         try {
            connection.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
            // getResponseCode returns statuses such as 404 without throwing, so tests can assert
            // on them.
            return connection.getResponseCode();
         } catch (ConnectException e) {
            if (tries == 100) {
               throw e;
            }
            Thread.sleep(200);
         }
      }
   }

   private static String pem(String cert) {
      // The test expects the server to wrap each sslTrust string as it stands in these PEM lines.
      return "-----BEGIN CERTIFICATE-----\n" + cert + "\n-----END CERTIFICATE-----\n";
   }

   private static void write(File file, String text) throws IOException {
      Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
   }

   private static String read(File file) throws IOException {
      return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
   }
}
