/*
 * Collects URLs handed to the application through open-file events so other code can pick them up
 * later. Constructing the handler registers it as an application listener. Each opened file adds
 * its first line to urlsToOpen, and consumeUrlsToOpen returns a snapshot and empties the list
 * under the same lock. A quit event ends the process at once.
 */
package com.brimemex.d2wsassistant;

import com.apple.eawt.Application;
import com.apple.eawt.ApplicationAdapter;
import com.apple.eawt.ApplicationEvent;
import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSMutableArray;

import java.io.BufferedReader;
import java.io.FileReader;

public class D2WSAOpenFileHandler extends ApplicationAdapter {

    // Class methods
    public static synchronized D2WSAOpenFileHandler sharedInstance() {

        // Created lazily on the first call; the method lock makes concurrent first calls share one
        // instance.
        if (_sharedInstance == null) {
            _sharedInstance = new D2WSAOpenFileHandler();
        }

        return _sharedInstance;

    }

    public NSArray consumeUrlsToOpen() {
        NSArray result;
        
        // Copying and clearing happen under one lock, so a URL added concurrently lands either in
        // this result or in the next one.
        synchronized (urlsToOpen) {
            
            result = urlsToOpen.immutableClone();
            urlsToOpen.removeAllObjects();
            
        }
        
        return result;
        
    }

    // Shared instance and pending URLs
    protected static D2WSAOpenFileHandler _sharedInstance = null;

    protected NSMutableArray urlsToOpen;

    public D2WSAOpenFileHandler() {
        super();
        urlsToOpen = new NSMutableArray();
        Application.getApplication().addApplicationListener(this);
    }
    
    public void handleOpenFile(ApplicationEvent e) {

        // Only the first line is read. A file that cannot be opened or read is reported to
        // standard error and adds nothing.
        try (BufferedReader reader = new BufferedReader(new FileReader(e.getFilename()))) {
            String urlToOpen = reader.readLine();
            synchronized (urlsToOpen) {
                urlsToOpen.addObject(urlToOpen);
            }

        } catch (Exception ex) {
            System.err.println(ex);
        }

    }
    
    public void handleQuit(ApplicationEvent e) {
        System.exit(0);
    }

}
