// Stand-in for the framework's EOToolFactory: the controller factory of a tool that edits documents
// named by URLs. Its default controller is the connect panel (a URL field, Connect, and a File menu
// with Quit), which opens the document for the URL; an error keeps the panel open and usable.
package com.brimemex.eotool;

import com.brimemex.eoapplication.EOController;
import com.brimemex.eoapplication.EOXMLUnarchiver;
import com.brimemex.eoapplication.EOWindowController;
import com.brimemex.eogeneration.EOControllerFactory;
import com.brimemex.eointerface.swing.EOSwingUtilities;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.WindowConstants;

public class EOToolFactory extends EOControllerFactory {
  public static String DefaultURL = "http://localhost:8888/apps/Movies.woa";

  private JFrame _connectPanel;
  private JTextField _urlField;

  public EOToolFactory() {
    super();
  }

  /** Shows the connect panel. */
  public void activateDefaultControllers() {
    if (_connectPanel == null) {
      _connectPanel = new JFrame("Connect");
      _connectPanel.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
      _connectPanel.addWindowListener(new java.awt.event.WindowAdapter() {
        public void windowClosing(java.awt.event.WindowEvent e) {
          _connectPanel.setVisible(false);
          if (EOWindowController._openWindows().isEmpty()) com.apple.eawt.Application.getApplication()._quit();
        }
      });
      _urlField = new JTextField(DefaultURL, 40);
      JButton connect = new JButton("Connect");
      connect.addActionListener(e -> _connect());
      _urlField.addActionListener(e -> _connect());
      JPanel panel = new JPanel(new BorderLayout(8, 8));
      panel.setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));
      panel.add(new JLabel("Application URL:"), BorderLayout.WEST);
      panel.add(_urlField, BorderLayout.CENTER);
      JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
      buttons.add(connect);
      panel.add(buttons, BorderLayout.SOUTH);
      _connectPanel.setContentPane(panel);
      javax.swing.JMenuBar menuBar = new javax.swing.JMenuBar();
      javax.swing.JMenu menu = new javax.swing.JMenu("File");
      javax.swing.JMenuItem quit = new javax.swing.JMenuItem("Quit");
      quit.addActionListener(e -> com.apple.eawt.Application.getApplication()._quit());
      menu.add(quit);
      menuBar.add(menu);
      _connectPanel.setJMenuBar(menuBar);
      _connectPanel.pack();
      _connectPanel.setLocationRelativeTo(null);
    }
    _connectPanel.setVisible(true);
    _connectPanel.toFront();
  }

  public JFrame _connectPanel() {
    return _connectPanel;
  }

  public JTextField _urlField() {
    return _urlField;
  }

  private void _connect() {
    EOURLDocument document = connectToURLWithDocumentType("assistant", new EOURLGlobalID(_urlField.getText().trim()));
    if (document != null) _connectPanel.setVisible(false);
    EOSwingUtilities.eventEnded();
  }

  /**
   * Builds the document window from the view named by the document type, shows it and loads the URL
   * into it. After an error the window is closed (so, as the last window, the application decides
   * what comes next) and null answered.
   */
  public EOURLDocument connectToURLWithDocumentType(String documentType, EOURLGlobalID globalID) {
    EOController controller = EOXMLUnarchiver.controllerForViewNamed(documentType);
    if (!(controller instanceof EOURLDocument)) throw new IllegalStateException("No document view " + documentType);
    EOURLDocument document = (EOURLDocument) controller;
    document.setURL(globalID.url());
    document.makeVisible();
    if (!document._loadURL(globalID.url())) {
      document.closeWindow();
      return null;
    }
    EOSwingUtilities.eventEnded();
    return document;
  }
}
