/*
 * Drives the assistant's Swing windows end to end against a StubServer running in this process.
 * Before each test, a fresh temporary copy of the Movies fixture is served on a free port, the
 * application is started, and a document is connected to the server URL. The test then acts
 * through the document and checks the tree, the inspectors, the recorded dialogs and the rule
 * file. Dialogs are answered by the static EODialogs.answerer hook, which logs each question and
 * returns the shared answer field. Swing work goes through edt, and after each test every open
 * window is closed before the server stops.
 */
package com.brimemex.d2wsassistant;

import static org.junit.Assert.*;

import com.brimemex.d2wsassistant.ui.*;
import com.brimemex.eoapplication.*;
import com.brimemex.eogeneration.*;
import com.brimemex.eointerface.swing.EOSwingUtilities;
import com.brimemex.eotool.*;
import java.io.File;
import java.nio.file.*;
import java.util.*;
import java.util.concurrent.*;
import javax.swing.*;
import org.junit.*;
import stubserver.StubServer;

/** Start, connect, inspect, save, submit, revert, open file and quit through the project's classes, with the stand-in server in process (UI: run under xvfb-run). */
public class AssistantWindowTest {
  /**
   * Per-test copy of the fixture handed to the server, so a save writes AssistantRules.xml here
   * and never into stubs/server/Movies.
   */
  static File app;
  static StubServer server;
  static String url;
  /**
   * Static because the answerer lambda, installed once per class, writes to it; open clears it so
   * each test reads its own dialogs from index 0.
   */
  static List<String> dialogs = new ArrayList<>();
  /**
   * Returned for every dialog; open resets it to TRUE, so confirmations go ahead unless a test
   * sets FALSE first.
   */
  static Object answer;
  D2WSADocument doc;

  /**
   * Runs the callable on the event thread and waits for it. FutureTask catches the callable's
   * exception and get rethrows it wrapped in ExecutionException, so a failure on the event thread
   * fails the test. Calling this from the event thread itself makes invokeAndWait throw an Error.
   */
  static <T> T edt(Callable<T> c) throws Exception {
    FutureTask<T> t = new FutureTask<>(c);
    SwingUtilities.invokeAndWait(t);
    return t.get();
  }

  @BeforeClass public static void answerDialogs() {
    // Logs each question as its first and third elements joined by a colon; the tests match these
    // against the "error:" and "confirm:" prefixes.
    EODialogs.answerer = q -> { dialogs.add(q[0] + ":" + q[2]); return answer; };
  }

  @AfterClass public static void showDialogs() {
    EODialogs.answerer = null;
  }

  @After public void stopServer() throws Exception {
    edt(() -> { for (EOWindowController w : EOWindowController._openWindows()) w.closeWindow(); return null; });
    server.stop();
  }

  @Before public void open() throws Exception {
    // A new temporary directory for each test, so rules saved by one test never reach the next.
    app = Files.createTempDirectory("d2wsa").resolve("Movies").toFile();
    app.mkdir();
    // Copies each top-level entry of the fixture; Files.copy copies a directory without its
    // contents.
    for (File f : new File("stubs/server/Movies").listFiles()) Files.copy(f.toPath(), new File(app, f.getName()).toPath());
    server = new StubServer(app, true);
    // start(0) lets the server bind any free port and returns it, and that port goes into the URL.
    url = "http://localhost:" + server.start(0) + "/apps/Movies.woa";
    dialogs.clear();
    answer = Boolean.TRUE;
    D2WSAApplication.main(new String[0]);
    // Connecting runs on the event thread; a null from a failed connect is cast to a null doc
    // rather than raising an exception.
    doc = edt(() -> (D2WSADocument) factory().connectToURLWithDocumentType("assistant", new EOURLGlobalID(url)));
  }

  static EOToolFactory factory() {
    // The cast goes through Object so it compiles whatever type sharedControllerFactory declares;
    // it still fails at run time if the shared factory is not an EOToolFactory.
    return (EOToolFactory) (Object) EOControllerFactory.sharedControllerFactory();
  }

  EOTreeController tree() {
    return (EOTreeController) doc.controllerWithKeyValuePair(EOController.SubcontrollersEnumeration, EOTreeController.class, null, null);
  }

  List<String> rows() throws Exception {
    return edt(() -> {
      JTree t = tree().widget();
      List<String> rows = new ArrayList<>();
      // Each visible row's node has its public title method called by reflection, so only expanded
      // rows are listed, in display order, with row 0 as the root.
      for (int i = 0; i < t.getRowCount(); i++) rows.add(String.valueOf(t.getPathForRow(i).getLastPathComponent().getClass().getMethod("title").invoke(t.getPathForRow(i).getLastPathComponent())));
      return rows;
    });
  }

  D2WSAService service(String name) {
    // Takes the root server object from the form controller whose entityName is D2WSAServer, then
    // scans its services by name; returns null if none matches.
    for (Object s : ((D2WSAServer) ((EOFormController) doc.controllerWithKeyValuePair(EOController.SubcontrollersEnumeration, EOFormController.class, "entityName", "D2WSAServer")).selectedObject()).services())
      if (name.equals(((D2WSAService) s).serviceName())) return (D2WSAService) s;
    return null;
  }

  void select(Object o) throws Exception {
    // eventEnded is called inside the same event-thread task, as at the end of a real event, so
    // the inspectors have followed the selection before the caller asserts.
    edt(() -> { doc.selectMetaObject((com.brimemex.eocontrol.EOEnterpriseObject) o); EOSwingUtilities.eventEnded(); return null; });
  }

  boolean shown(String key, String value) {
    // Finds a subcontroller of any class by key and value; if none is found, this throws
    // NullPointerException.
    return ((EOComponentController) doc.controllerWithKeyValuePair(EOController.SubcontrollersEnumeration, null, key, value)).isVisible();
  }

  void rename(String from, String to) throws Exception {
    select(service(from));
    type("D2WSAService", to);
  }

  void type(String inspector, String to) throws Exception {
    edt(() -> {
      // The first subcontroller of the inspector for the given entity is taken to be its name
      // field.
      EOTextFieldController field = (EOTextFieldController) doc.controllerWithKeyValuePair(EOController.SubcontrollersEnumeration, null, "inspectorEntity", inspector).subcontrollers().objectAtIndex(0);
      ((JTextField) field.widget()).setText(to);
      // endEditing pushes the typed text into the selected object; setText alone only changes the
      // widget.
      doc.endEditing();
      EOSwingUtilities.eventEnded();
      return null;
    });
  }

  String rules() throws Exception {
    // Reads the saved file on disk, unlike server.rules(), which holds what the running server
    // uses; submit changes only the latter.
    return new String(Files.readAllBytes(new File(app, "AssistantRules.xml").toPath()));
  }

  @Test public void startShowsConnectPanelAndConnectOpensSortedTree() throws Exception {
    // Closing the only document brings back the connect panel.
    doc.closeWindow();
    assertTrue(factory()._connectPanel().isVisible());
    // postActionEvent acts like pressing Enter in the URL field, which connects.
    edt(() -> { factory()._urlField().setText(url); factory()._urlField().postActionEvent(); return null; });
    List<EOWindowController> windows = EOWindowController._openWindows();
    // The new document is taken as the last entry of the open window list.
    doc = (D2WSADocument) windows.get(windows.size() - 1);
    assertFalse(factory()._connectPanel().isVisible());
    List<String> rows = rows();
    // Row 0 shows the URL, services are sorted by name, and function rows read "name (task
    // Entity)".
    assertEquals(url, rows.get(0));
    assertTrue(rows.indexOf("MovieData") < rows.indexOf("Reports"));
    assertTrue(rows.contains("findMoviesByTitle (search Movie)"));
    D2WSAFunction f = (D2WSAFunction) service("Reports").sortedFunctions().objectAtIndex(0);
    assertNotNull(f.icon());
    assertSame(D2WSAOperation.enabledIcon(), f.icon());
  }

  @Test public void inspectorsFollowSelectionAndEditsApplyAtOnce() throws Exception {
    D2WSAService reports = service("Reports");
    select(reports);
    assertTrue(shown("inspectorEntity", "D2WSAService"));
    rename("Reports", "AReports");
    // "AReports" sorts before "MovieData", so it lands right after the root row, at row 1.
    assertEquals("AReports", rows().get(1));
    // reports still holds the renamed object, so its functions are reached through it.
    D2WSAFunction f = (D2WSAFunction) reports.sortedFunctions().objectAtIndex(1);
    select(f);
    assertTrue(shown("inspectorEntity", "D2WSAFunction"));
    // The arguments inspector for the search task is shown because the function's task is search.
    assertTrue(shown("inspectorTypeArguments", "search"));
    type("D2WSAFunction", "findFilms");
    assertTrue(rows().contains("findFilms (search Movie)"));
    select(null);
    // With nothing selected, the inspector whose inspectorEntity is empty is shown.
    assertTrue(shown("inspectorEntity", ""));
  }

  @Test public void saveValidatesWarnsAndWritesRuleFile() throws Exception {
    // A service name starting with a digit fails validation.
    rename("Reports", "1bad");
    assertFalse(edt(doc::save));
    assertTrue(dialogs.get(0), dialogs.get(0).startsWith("error:") && dialogs.get(0).contains("'1bad' is an invalid service name"));
    // A failed save leaves the server's rules unchanged.
    assertFalse(server.rules().toString().contains("1bad"));
    rename("1bad", "Stats");
    // Removing the last public entity of Stats makes save ask for confirmation; answering FALSE
    // cancels it, so the file still lacks Stats.
    edt(() -> { service("Stats").removeFromPublicEntities((D2WSAEntity) service("Stats").publicEntities().lastObject()); return null; });
    answer = Boolean.FALSE;
    assertFalse(edt(doc::save));
    assertTrue(dialogs.get(1).startsWith("confirm:") && !rules().contains("Stats"));
    answer = Boolean.TRUE;
    assertTrue(edt(doc::save));
    assertTrue(rules().contains("Stats"));
  }

  @Test public void submitPushesWithoutSavingAndRevertReloads() throws Exception {
    rename("Reports", "Pushed");
    assertTrue(edt(doc::submit));
    // Submit reaches the running server but leaves the file on disk unchanged.
    assertTrue(server.rules().toString().contains("Pushed") && !rules().contains("Pushed"));
    rename("Pushed", "Local");
    // Revert reloads the saved rules, so the tree shows Reports again, and no error dialog appears
    // during the whole test.
    assertTrue(edt(doc::revert));
    assertTrue(rows().contains("Reports") && !rows().contains("Local"));
    assertTrue(dialogs.toString(), dialogs.stream().allMatch(d -> d.startsWith("confirm:")));
  }

  @Test public void connectErrorsShowDialogAndKeepConnectPanel() throws Exception {
    // First a server with the assistant off, then the same port with no server after stop; each
    // connect returns null, shows one dialog and opens no window.
    StubServer off = new StubServer(app, false);
    String offUrl = "http://localhost:" + off.start(0) + "/apps/Movies.woa";
    int windows = EOWindowController._openWindows().size();
    assertNull(edt(() -> factory().connectToURLWithDocumentType("assistant", new EOURLGlobalID(offUrl))));
    off.stop();
    assertNull(edt(() -> factory().connectToURLWithDocumentType("assistant", new EOURLGlobalID(offUrl))));
    assertEquals(2, dialogs.size());
    assertEquals(windows, EOWindowController._openWindows().size());
  }

  @Test public void openFileOpensDocumentAndLastCloseBringsConnectPanel() throws Exception {
    edt(() -> { for (EOWindowController w : EOWindowController._openWindows()) w.closeWindow(); return null; });
    File file = File.createTempFile("movies", ".d2wsa");
    Files.write(file.toPath(), (url + "\n").getBytes());
    // The file path goes in through this system property only while main runs; the finally clears
    // it so later starts show the connect panel.
    System.setProperty(com.apple.eawt.Application.OpenFilesProperty, file.getPath());
    // Clears the cached handler so main builds a new one that reads the property.
    D2WSAOpenFileHandler._sharedInstance = null;
    try {
      D2WSAApplication.main(new String[0]);
    } finally {
      System.clearProperty(com.apple.eawt.Application.OpenFilesProperty);
    }
    // Opening a file at start creates no connect panel at all, not merely a hidden one.
    assertNull(factory()._connectPanel());
    doc = (D2WSADocument) EOWindowController._openWindows().get(0);
    assertEquals(url, doc.url());
    edt(() -> { doc.closeWindow(); return null; });
    assertTrue(factory()._connectPanel().isVisible());
  }

  /** Child program for the quit test: starts the assistant and picks Quit in the connect panel. */
  public static void main(String[] args) throws Exception {
    D2WSAApplication.main(args);
    // Clicks the first item of the first menu in the connect panel's menu bar.
    SwingUtilities.invokeAndWait(() -> factory()._connectPanel().getJMenuBar().getMenu(0).getItem(0).doClick());
    // If quitting does not end the JVM, it exits with 3 after twenty seconds, so the test fails on
    // the exit code instead of hanging.
    Thread.sleep(20000);
    System.exit(3);
  }

  @Test public void quitItemEndsProgram() throws Exception {
    // Runs this class's main in a new JVM with the same Java binary and class path; inheritIO
    // shows the child's output.
    Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"), getClass().getName()).inheritIO().start();
    // The 30-second wait outlasts the child's 20-second fallback, so a quit that does nothing
    // still ends with exit code 3.
    assertTrue(p.waitFor(30, TimeUnit.SECONDS));
    assertEquals(0, p.exitValue());
  }
}
