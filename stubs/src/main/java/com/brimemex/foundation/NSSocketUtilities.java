// Stand-in for the framework's NSSocketUtilities: opens a client socket with a connect timeout.
package com.brimemex.foundation;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

public class NSSocketUtilities {
  private NSSocketUtilities() {}

  public static Socket getSocketWithTimeout(String host, int port, int timeoutMillis) throws IOException {
    Socket socket = new Socket();
    try {
      socket.connect(new InetSocketAddress(host, port), timeoutMillis);
    } catch (IOException e) {
      socket.close();
      throw e;
    }
    return socket;
  }
}
