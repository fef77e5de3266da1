/*
 * Drives the D2WSATester UI end to end against a local StubServer that serves a rewritten copy of
 * the Movies sample. copyApplication rewrites the application's XML files once per class. Each
 * test starts a fresh server and records dialog messages instead of showing them. The test bodies
 * run on the Swing event thread through edt, open the tester as D2WSADocument.testOperation does,
 * fill the parameter fields, press Enter and read the printed result. Besides suggested values and
 * searches through key paths, the tests check that changes appear in later calls, that errors
 * raise dialogs and that a blocked operation is refused by the server too.
 */
package com.brimemex.d2wsassistant;

import static org.junit.Assert.*;

import com.brimemex.eoapplication.*;
import com.brimemex.eogeneration.*;
import com.brimemex.eotool.*;
import com.brimemex.webservices.generation._WSRuleModel;
import java.nio.file.*;
import java.util.*;
import javax.swing.*;
import org.junit.*;

/** Testing an operation (D2WSATester, D2WSADocument.testOperation) against the stand-in server's web services. */
public class OperationTesterTest {
  /**
   * Shared by all tests and written only by copyApplication.
   */
  static Path app;
  stubserver.StubServer server;
  String url;
  /**
   * Holds the third argument of each dialog, in the order shown. JUnit creates a new instance per
   * test, so each test starts with an empty list.
   */
  final List<String> dialogs = new ArrayList<>();

  /** The sample application plus: Talent.born (a timestamp) as an addTalent argument, searchStudio
   * without arguments, addTalent returning structures, findMoviesByTitle with the argument and result
   * studioName (studio.name) and the results studio and studioMovies (studio.movies), a disabled service
   * and one without WSDL. */
  @BeforeClass public static void copyApplication() throws Exception {
    // A Movies folder inside a fresh temp directory; the server is given this folder.
    app = Files.createDirectories(Files.createTempDirectory("ws").resolve("Movies"));
    for (String f : new String[] {"Model.xml", "Rows.xml", "BaseRules.xml", "AssistantRules.xml"}) {
      // String.replace leaves text unchanged when its target is absent, so one chain serves all
      // four files, and each edit lands only where its target occurs. The rules are appended only
      // to the file whose name starts with Assistant.
      String s = Files.readString(Paths.get("stubs/server/Movies", f))
          .replace("\"firstName lastName\"", "\"firstName lastName born\"")
          .replace("<attribute name=\"lastName\"", "<attribute name=\"born\" className=\"com.brimemex.foundation.NSTimestamp\" valueType=\"T\" allowsNull=\"true\"/><attribute name=\"lastName\"")
          .replaceFirst("<item>lastName</item>", "<item>lastName</item><item>born</item>")
          .replace("<item>Reports</item></set>", "<item>Reports</item><item>Off</item><item>NoWSDL</item></set>")
          .replace("<item>movieTitle</item></set>", "<item>movieTitle</item><item>studioName</item></set>")
          .replace("<item>category</item></set>", "<item>category</item><item>studioName</item><item>studio</item><item>studioMovies</item></set>")
          .replace("</rules>", f.startsWith("Assistant") ? rule("serviceName", "NoWSDL", "isServiceEnabled") + rule("operationName", "addTalent", "returnsSOAPStruct")
              + "<rule author=\"100\"><when key=\"operationName\" value=\"findMoviesByTitle\"/><when key=\"propertyKey\" value=\"studioName\"/><set key=\"translatedAttributeName\" value=\"studio.name\"/></rule>"
              + "<rule author=\"100\"><when key=\"operationName\" value=\"findMoviesByTitle\"/><when key=\"propertyKey\" value=\"studioMovies\"/><set key=\"translatedAttributeName\" value=\"studio.movies\"/></rule>"
              + "<rule author=\"100\"><when key=\"operationName\" value=\"searchStudio\"/><set key=\"argumentKeys\"/></rule></rules>" : "</rules>");
      Files.writeString(app.resolve(f), s);
    }
  }

  /**
   * For example, rule("serviceName", "NoWSDL", "isServiceEnabled") gives a rule of author 100 that
   * sets isServiceEnabled to "true" when serviceName is NoWSDL.
   */
  static String rule(String key, String value, String set) {
    return "<rule author=\"100\"><when key=\"" + key + "\" value=\"" + value + "\"/><set key=\"" + set + "\" value=\"true\"/></rule>";
  }

  @Before public void start() throws Exception {
    server = new stubserver.StubServer(app.toFile(), true);
    // Port 0 lets start pick a free port, and the returned value goes into the URL.
    url = "http://localhost:" + server.start(0) + "/apps/Movies.woa";
    // Every dialog is answered with Boolean.TRUE, and a[2] is kept for the tests to compare.
    EODialogs.answerer = a -> { dialogs.add(a[2]); return Boolean.TRUE; };
  }

  @After public void stop() throws Exception {
    // Closes the windows on the event thread, looping over a copy of _openWindows rather than the
    // live list.
    SwingUtilities.invokeAndWait(() -> new ArrayList<>(EOWindowController._openWindows()).forEach(EOWindowController::closeWindow));
    server.stop();
    EODialogs.answerer = null;
  }

  /**
   * A Runnable that may throw, so test bodies with checked exceptions can be passed to edt.
   */
  interface Job { void run() throws Exception; }

  /**
   * Runs the job on the event thread and waits for it. Anything it throws is caught there and
   * rethrown here, so a failed assertion (an Error) still fails the test on the JUnit thread.
   */
  static void edt(Job job) throws Exception {
    Throwable[] failure = { null };
    SwingUtilities.invokeAndWait(() -> { try { job.run(); } catch (Throwable t) { failure[0] = t; } });
    if (failure[0] instanceof Exception) throw (Exception) failure[0];
    if (failure[0] != null) throw (Error) failure[0];
  }

  /** Opens the tester the way D2WSADocument.testOperation does; null when test() fails. */
  D2WSATester open(String service, String operation) {
    EOControllerFactory factory = EOControllerFactory.sharedControllerFactory();
    // Builds the window controller from the "window" specification and takes its D2WSATester
    // subcontroller.
    EOController window = factory.controllerWithSpecification(factory._specificationWithParameters("window", null, "test"), true);
    D2WSATester tester = (D2WSATester) window.controllerWithKeyValuePair(EOController.SubcontrollersEnumeration, D2WSATester.class, null, null);
    _WSRuleModel model = new _WSRuleModel();
    // The rules come from the running server, so the rules appended in copyApplication apply to
    // the tester.
    model._setRules(server.rules());
    tester.setModel(model);
    // The tests type "*" to leave an argument unspecified; updateMovie with "*" as its category
    // keeps SciFi in changesShowInLaterSearches.
    tester.setUnspecifiedArgumentKey("*");
    // The one-element array lets the anonymous task hand back test's boolean. On false, open
    // returns null, for example for an unparsable WSDL.
    boolean[] prepared = { false };
    factory.performTaskWithController(tester, new EOControllerFactory.ControllerTaskAdaptor() {
      public boolean performTask(EOController c, Object[] p) { return prepared[0] = ((D2WSATester) c).test((String) p[0], (String) p[1], (String) p[2]); }
    }, new Object[] { url, service, operation });
    return prepared[0] ? tester : null;
  }

  /** The controllers in the tester's parameters area. */
  static Fields fields(D2WSATester t) {
    // Looks up the subcontroller whose parametersIdentifier is "parameters" and copies its
    // subcontrollers in order.
    return new Fields(((EOController) t.controllerWithKeyValuePair(EOController.SubcontrollersEnumeration, null, "parametersIdentifier", "parameters")).subcontrollers());
  }

  static class Fields extends ArrayList<Object> {
    Fields(com.brimemex.foundation.NSArray a) { for (Object o : a) add(o); }
    /**
     * Assumes the i-th controller is an EOTextFieldController; the cast fails otherwise.
     */
    JTextField field(int i) { return (JTextField) ((EOTextFieldController) get(i)).widget(); }
  }

  /** Types the texts into the fields (null: keep) and presses Enter in the last one. */
  String run(String service, String operation, String... texts) {
    D2WSATester t = open(service, operation);
    Fields fields = fields(t);
    // A null keeps the suggested text. Enter goes to the field at index texts.length - 1, so texts
    // must not be empty and must not outnumber the fields.
    for (int i = 0; i < texts.length; i++) if (texts[i] != null) fields.field(i).setText(texts[i]);
    fields.field(texts.length - 1).postActionEvent();
    // Read right after postActionEvent, so the test relies on the call finishing within that
    // event.
    return t.result();
  }

  @Test public void openShowsTitleWsdlAndSuggestedValues() throws Exception {
    edt(() -> {
      D2WSATester t = open("MovieData", "updateMovie");
      assertEquals("Operation updateMovie (Service MovieData)", ((JFrame) ((EOWindowController) t.supercontroller()).window()).getTitle());
      assertTrue(t.wsdl().contains("<operation name=\"updateMovie\">"));
      Fields fields = fields(t);
      List<String> shown = new ArrayList<>();
      for (int i = 0; i < fields.size(); i++) shown.add(((EOComponentController) fields.get(i)).label() + "=" + fields.field(i).getText());
      // The suggested values before any typing, as label=text pairs in field order.
      assertEquals("[Gid=<entity name>,<int1>[,<int2>[...]], Title=title, Category=category, Year=0, Revenue=0.00]", shown.toString());
      t = open("Reports", "addTalent");
      // The third addTalent field is born, the timestamp added to the argument keys, so its
      // suggestion starts with the current year.
      assertTrue(fields(t).field(2).getText().startsWith(String.valueOf(Calendar.getInstance().get(Calendar.YEAR))));
      // The appended rule gives searchStudio empty argumentKeys, so its only entry is labelled No
      // Parameters.
      assertEquals("No Parameters", ((EOComponentController) fields(open("MovieData", "searchStudio")).get(0)).label());
    });
  }

  @Test public void searchPrintsRecordsOrStructures() throws Exception {
    edt(() -> {
      String result = run("MovieData", "searchMovie", "*", "Drama", "1972", "");
      assertTrue(result, result.contains("{\n    (this=EOKeyGlobalID[Movie,1]),\n    (title = The Godfather),\n"));
      assertFalse(result.contains("Movie,2"));
      // The appended returnsSOAPStruct rule makes addTalent print plain structures without this=
      // entries. The null keeps born's suggested value.
      result = run("Reports", "addTalent", "Ada", "Lovelace", null);
      assertTrue(result, result.contains("(firstName = Ada),\n") && result.contains("(gid = EOKeyGlobalID[Talent,4])"));
      assertFalse(result.contains("this="));
    });
  }

  @Test public void searchThroughRelationshipKeyPaths() throws Exception {
    edt(() -> {
      // The appended rule maps studioName to studio.name, so "Paramount" filters the movies
      // through their studio.
      String result = run("Reports", "findMoviesByTitle", "*", "Paramount");
      assertTrue(result, result.contains("(title = Chinatown),\n") && result.contains("(studioName = Paramount),\n"));
      assertTrue(result, result.contains("(studio = <Studio studioID=1 name=Paramount budget=50000000>),\n"));
      // The to-many result nests both movies, each filled in by its own record too.
      assertTrue(result, result.contains("(studioMovies = {\n{\n        (this=EOKeyGlobalID[Movie,1])\n") && !result.contains("<null>"));
      assertFalse(result, result.contains("Jaws") || result.contains("Sting"));
    });
  }

  /**
   * All calls go to the same server, so the movie inserted here gets key 5 and the calls after it
   * see the change.
   */
  @Test public void changesShowInLaterSearches() throws Exception {
    edt(() -> {
      String inserted = run("MovieData", "insertMovie", "Alien", "SciFi", "1979", "");
      assertTrue(inserted, inserted.contains("this=EOKeyGlobalID[Movie,5]") && inserted.endsWith("(revenue = <null>)\n    })"));
      // "*" keeps the category SciFi while the title and year change.
      String updated = run("MovieData", "updateMovie", "Movie,5", "Aliens", "*", "1986", "");
      assertTrue(updated, updated.contains("(title = Aliens),\n    (category = SciFi),\n    (year = 1986)"));
      assertTrue(run("MovieData", "searchMovie", "Aliens", "*", "", "").contains("this=EOKeyGlobalID[Movie,5]"));
      run("MovieData", "deleteMovie", "Movie,5");
      // A search with no match prints "()".
      assertEquals("()", run("MovieData", "searchMovie", "Aliens", "*", "", ""));
      run("MovieData", "updateMovie", "Movie,1", "Godfather", "*", "", "");
      assertTrue(run("MovieData", "searchMovie", "Godfather", "*", "", "").contains("this=EOKeyGlobalID[Movie,1]"));
    });
  }

  @Test public void refusedGlobalIDMakesNoCall() throws Exception {
    edt(() -> {
      D2WSATester t = open("MovieData", "deleteMovie");
      JTextField gid = fields(t).field(0);
      gid.setText("Movie,1");
      // Inserting at index 7, the length of "Movie,1", appends "O" and gives the unparsable
      // "Movie,1O". Neither Enter nor the action button may call deleteMovie, as the later search
      // for Movie 1 shows.
      gid.getDocument().insertString(7, "O", null);
      gid.postActionEvent();
      ((JButton) ((EOComponentController) t.supercontroller().controllerWithKeyValuePair(EOController.SubcontrollersEnumeration, EOActionButtonController.class, null, null)).component()).doClick();
      assertEquals("Movie,1O", gid.getText());
      assertTrue(run("MovieData", "searchMovie", "The Godfather", "*", "", "").contains("Movie,1]"));
    });
  }

  /** A secure URL without a port reads the WSDL from port 443 (seen in the request to an HTTPS proxy). */
  @Test public void secureURLWithoutPortUsesItsDefaultPort() throws Exception {
    // This socket acts as the HTTPS proxy. It reads only the first request line and sends nothing
    // back, so open fails and returns null.
    try (java.net.ServerSocket proxy = new java.net.ServerSocket(0)) {
      System.setProperty("https.proxyHost", "localhost");
      System.setProperty("https.proxyPort", String.valueOf(proxy.getLocalPort()));
      String[] request = { null };
      Thread answerer = new Thread(() -> {
        try (java.net.Socket s = proxy.accept()) {
          request[0] = new java.io.BufferedReader(new java.io.InputStreamReader(s.getInputStream())).readLine();
        } catch (java.io.IOException e) {
        }
      });
      answerer.start();
      url = "https://movies.example/apps/Movies.woa";
      edt(() -> assertNull(open("MovieData", "searchMovie")));
      // Waits until the line has been read before checking it.
      answerer.join();
      assertTrue(request[0], request[0].startsWith("CONNECT movies.example:443 "));
    } finally {
      // The proxy properties apply to the whole JVM, so they are cleared even when the test fails.
      System.clearProperty("https.proxyHost");
      System.clearProperty("https.proxyPort");
    }
  }

  @Test public void errors() throws Exception {
    edt(() -> {
      // Off and NoWSDL are the services added to the set. Their two failures and the missing
      // deleteStudio make three dialogs, in that order.
      assertNull(open("Off", "searchMovie"));
      assertNull(open("NoWSDL", "searchMovie"));
      assertNull(open("MovieData", "deleteStudio"));
      assertEquals(3, dialogs.size());
      for (int i = 0; i < 2; i++) assertTrue(dialogs.get(i).startsWith("The service WSDL cannot be parsed!"));
      assertEquals("Service WSDL does not contain information about operation deleteStudio!", dialogs.get(2));
      // Key 99 matches no row, so the server's error comes back in the result text, not in a
      // dialog.
      String result = run("MovieData", "deleteMovie", "Movie,99");
      assertTrue(result, result.startsWith("Exception:") && result.contains("No Movie with key [99]"));
      D2WSATester t = open("Reports", "addTalent");
      // pseudoKey2 backs the third field, born. The unparsable "3 May" leaves the same object,
      // while a full timestamp replaces it.
      Object born = t.valueForKey("pseudoKey2");
      t.takeValueForKey("3 May", "pseudoKey2");
      assertSame(born, t.valueForKey("pseudoKey2"));
      t.takeValueForKey("2001-02-03 04:05:06", "pseudoKey2");
      assertNotSame(born, t.valueForKey("pseudoKey2"));
    });
  }

  /** Connects a document, optionally removes a public entity of Reports, and tests findMoviesByTitle from it. */
  D2WSATester testFromDocument(String removedPublicEntity) {
    D2WSADocument d = (D2WSADocument) new EOToolFactory().connectToURLWithDocumentType("assistant", new EOURLGlobalID(url));
    if (removedPublicEntity != null) DocumentEditingTest.entity(d, "Reports", "remove", removedPublicEntity);
    DocumentEditingTest.select(d, DocumentEditingTest.function(d, "Reports", "findMoviesByTitle"));
    // Counts the windows first; a new window after testOperation is taken as the tester, otherwise
    // the method returns null.
    int windows = EOWindowController._openWindows().size();
    d.testOperation();
    List<EOWindowController> open = EOWindowController._openWindows();
    return open.size() > windows ? (D2WSATester) open.get(open.size() - 1).controllerWithKeyValuePair(EOController.SubcontrollersEnumeration, D2WSATester.class, null, null) : null;
  }

  @Test public void testOperationFromTheDocument() throws Exception {
    edt(() -> {
      D2WSATester t = testFromDocument(null);
      assertEquals("Operation findMoviesByTitle (Service Reports)", t.label());
      // Nothing is blocked, so no dialog appears.
      assertEquals("[]", dialogs.toString());
      Fields fields = fields(t);
      fields.field(0).setText("J*");
      fields.field(1).setText("*");
      // Enter in the first field starts the call; "J*" with "*" finds Movie 2.
      fields.field(0).postActionEvent();
      assertTrue(t.result(), t.result().contains("(this=EOKeyGlobalID[Movie,2])"));
    });
  }

  @Test public void blockedOperationIsNotServed() throws Exception {
    edt(() -> {
      // Removing Movie from the public entities of Reports blocks the operation. The first dialog
      // warns about it, and the WSDL no longer lists findMoviesByTitle.
      assertNull(testFromDocument("Movie"));
      assertTrue(dialogs.get(0).startsWith("The following operations are blocked"));
      assertEquals("Service WSDL does not contain information about operation findMoviesByTitle!", dialogs.get(1));
    });
    // A raw SOAP call made after the edt block shows the server itself answers with 500 and the
    // not-enabled message.
    java.net.HttpURLConnection call = (java.net.HttpURLConnection) new java.net.URL(url + "/ws/Reports").openConnection();
    call.setDoOutput(true);
    call.getOutputStream().write("<Envelope xmlns='http://schemas.xmlsoap.org/soap/envelope/'><Body><findMoviesByTitle/></Body></Envelope>".getBytes());
    assertEquals(500, call.getResponseCode());
    assertTrue(new String(call.getErrorStream().readAllBytes()).contains("Operation findMoviesByTitle is not enabled in service Reports"));
  }
}
