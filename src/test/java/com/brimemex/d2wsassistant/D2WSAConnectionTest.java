/*
 * Exercises D2WSAConnection against a StubServer in the order D2WSADocument uses it. It loads the
 * EO model and the rule model from the URL, builds meta objects with D2WSAConverter, changes them,
 * converts them back to rules, and pushes them with save or submit. Revert, freeze and the failure
 * cases are checked on their own. Results are checked by loading again through a new connection,
 * or by reading AssistantRules.xml from the copied application directory.
 */
package com.brimemex.d2wsassistant;

import static org.junit.Assert.*;

import com.brimemex.d2wsassistant.ui.D2WSAFunction;
import com.brimemex.d2wsassistant.ui.D2WSAInputParameter;
import com.brimemex.d2wsassistant.ui.D2WSAOperation;
import com.brimemex.d2wsassistant.ui.D2WSAServer;
import com.brimemex.d2wsassistant.ui.D2WSAService;
import com.brimemex.eoaccess.EOEntity;
import com.brimemex.eocontrol.EOEditingContext;
import com.brimemex.foundation.NSArray;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import stubserver.StubServer;

/** The assistant's jobs against the stand-in server, the way D2WSADocument runs them. */
public class D2WSAConnectionTest {
  @Rule public TemporaryFolder tmp = new TemporaryFolder();
  private StubServer server;
  private File app;
  private String url;

  /**
   * JUnit makes a new instance per test, so the fixture is copied once per test. A later call only
   * replaces the server, which then serves the same copy, so a restart sees files written by an
   * earlier save.
   */
  private String start(boolean assistantOn) throws Exception {
    if (app == null) {
      app = new File(tmp.getRoot(), "Movies");
      app.mkdir();
      for (File f : new File("stubs/server/Movies").listFiles()) Files.copy(f.toPath(), new File(app, f.getName()).toPath());
    }
    // The old server is stopped before a new one is started.
    if (server != null) server.stop();
    server = new StubServer(app, assistantOn);
    return url = "http://localhost:" + server.start(0) + "/apps/Movies.woa";
  }

  @After public void stop() {
    if (server != null) server.stop();
  }

  private D2WSAServer load(D2WSAConnection connection) {
    // Both loads must run before eomodel and d2wmodel are read; the meta objects go into a new
    // editing context whose root is the D2WSAServer.
    connection.loadEOModelWithURL(url);
    connection.loadD2WModelWithURL(url);
    return (D2WSAServer) D2WSAConverter.defaultConverter().createMetaObjectsInEditingContext(connection.eomodel(), connection.d2wmodel(), new EOEditingContext());
  }

  /**
   * Searches every service's functions for the first operation with the given name; returns null
   * when there is none, which the tests use to prove a name is gone.
   */
  private static D2WSAOperation operation(D2WSAServer root, String name) {
    for (Object service : root.services()) {
      for (Object function : ((D2WSAService) service).functions()) {
        D2WSAOperation operation = (D2WSAOperation) ((D2WSAFunction) function).operation();
        if (name.equals(operation.operationName())) return operation;
      }
    }
    return null;
  }

  /** Renames an operation and pushes (save or submit) the rules the analyzer makes. */
  private boolean pushRename(String from, String to, boolean save) {
    // One connection both loads and pushes, so the converter is given the same models that built
    // root. save true writes the rule file; false only submits to the running server.
    D2WSAConnection connection = new D2WSAConnection();
    D2WSAServer root = load(connection);
    operation(root, from).setOperationName(to);
    return connection.pushD2WModelWithURL(url, D2WSAConverter.defaultConverter().d2wModelFromMetaObjects(root, connection.eomodel(), connection.d2wmodel()), save);
  }

  private String ruleFile() throws Exception {
    return Files.readString(new File(app, "AssistantRules.xml").toPath());
  }

  @Test public void loadBuildsEntitiesRulesServicesAndOperations() throws Exception {
    start(true);
    D2WSAConnection connection = new D2WSAConnection();
    D2WSAServer root = load(connection);
    EOEntity movie = connection.eomodel().entityNamed("Movie");
    assertEquals("Studio", movie.relationshipNamed("studio").destinationEntity().name());
    // One of Movie's six attributes is not a class property.
    assertEquals(6, movie.attributes().count());
    assertEquals(5, movie.classProperties().count());
    assertEquals(new NSArray("movieID"), movie.primaryKeyAttributeNames());
    // The rule model holds as many rules as the server serves.
    assertEquals(server.rules().count(), connection.d2wmodel()._rules().count());
    assertEquals(new NSArray(new Object[] {"MovieData", "Reports"}), root.serviceNames());
    D2WSAOperation find = operation(root, "findMoviesByTitle");
    D2WSAInputParameter argument = (D2WSAInputParameter) find.arguments().objectAtIndex(0);
    assertEquals("title", argument.propertyName());
    assertEquals("like", argument.operatorName());
    assertEquals("insert", operation(root, "addTalent").task().taskName());
    assertTrue(operation(root, "searchStudio").isDefault());
    // The first argument key of the delete operation is gid.
    assertEquals("gid", operation(root, "deleteMovie").argumentKeys().objectAtIndex(0));
  }

  @Test public void submitChangesTheRunningServerOnly() throws Exception {
    start(true);
    String saved = ruleFile();
    assertTrue(pushRename("findMoviesByTitle", "findFilms", false));
    // A new load sees the submitted name, while the file stays exactly the same.
    assertNotNull(operation(load(new D2WSAConnection()), "findFilms"));
    assertEquals(saved, ruleFile());
  }

  @Test public void saveWritesTheRuleFile() throws Exception {
    start(true);
    assertTrue(pushRename("addTalent", "newTalent", true));
    assertTrue(ruleFile().contains("newTalent"));
    // Restarting on the same copy makes the new server read the saved file, so the renamed
    // operation keeps its insert task and the old name is gone.
    start(true);
    D2WSAServer root = load(new D2WSAConnection());
    assertEquals("insert", operation(root, "newTalent").task().taskName());
    assertNull(operation(root, "addTalent"));
  }

  @Test public void revertGoesBackToTheSavedRules() throws Exception {
    start(true);
    assertTrue(pushRename("findMoviesByTitle", "findFilms", false));
    // Revert after a submit brings back the rules from the file.
    assertTrue(new D2WSAConnection().revertD2WModelWithURL(url));
    D2WSAServer root = load(new D2WSAConnection());
    assertNull(operation(root, "findFilms"));
    assertNotNull(operation(root, "findMoviesByTitle"));
  }

  @Test public void freezeMarksAKnownOperation() throws Exception {
    start(true);
    D2WSAConnection connection = new D2WSAConnection();
    assertTrue(connection.freezeOperationWithURL(url, "addTalent", "AddTalent"));
    // Freezing an unknown operation name returns false.
    assertFalse(connection.freezeOperationWithURL(url, "noSuchOperation", "Nothing"));
    D2WSAOperation frozen = operation(load(connection), "addTalent");
    assertTrue(frozen.isFrozen());
    assertEquals("AddTalent", frozen.className());
  }

  @Test public void loadFailsWithNoServerOrWithTheAssistantOff() throws Exception {
    int port;
    // Binds port 0 and closes the socket at once, to get a port with nothing listening on it.
    try (ServerSocket socket = new ServerSocket(0)) {
      port = socket.getLocalPort();
    }
    url = "http://localhost:" + port + "/apps/Movies.woa";
    // The same message covers both a refused connection and no response.
    assertLoadFails("Response from server invalid (or no response at all)");
    start(false);
    // The assistant-off server answers, but both loads fail with this message.
    assertLoadFails("started without rapid turnaround");
  }

  @Test public void answerOfAClassOutsideTheProtocolIsNotRead() throws Exception {
    ByteArrayOutputStream body = new ByteArrayOutputStream();
    // The answer body is a serialized java.io.File, a class outside the protocol.
    try (ObjectOutputStream out = new ObjectOutputStream(body)) {
      out.writeObject(new File("Movies"));
    }
    // Bound to loopback only; the try-with-resources closes the socket after the assertion, which
    // ends the accept loop.
    try (ServerSocket socket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
      new Thread(() -> {
        while (!socket.isClosed()) {
          try (Socket s = socket.accept()) {
            // A raw HTTP/1.0 reply with the message content type and the exact body length.
            s.getOutputStream().write(("HTTP/1.0 200 OK\r\ncontent-type: x-eojavaclient-message\r\ncontent-length: " + body.size() + "\r\n\r\n").getBytes());
            body.writeTo(s.getOutputStream());
            // Shutting down output ends the response; reading the input to its end waits until the
            // client has closed its side.
            s.shutdownOutput();
            s.getInputStream().readAllBytes();
          } catch (IOException e) {
          }
        }
      }).start();
      // contactServer must return null rather than hand back the deserialised object.
      assertNull(new D2WSAConnection().contactServer("http://localhost:" + socket.getLocalPort() + "/apps/Movies.woa", "loadEOModel", null));
    }
  }

  /**
   * Each load must throw IllegalStateException with a message containing the text; fail throws
   * AssertionError, which the catch does not take.
   */
  private void assertLoadFails(String message) {
    try {
      new D2WSAConnection().loadEOModelWithURL(url);
      fail();
    } catch (IllegalStateException e) {
      assertTrue(e.getMessage(), e.getMessage().contains(message));
    }
    try {
      new D2WSAConnection().loadD2WModelWithURL(url);
      fail();
    } catch (IllegalStateException e) {
      assertTrue(e.getMessage(), e.getMessage().contains(message));
    }
  }
}
