/*
 * Starts a fresh DrummerServer sketch for each test and checks its results by reading a status
 * pixel, its fields and the text it prints. A static tee copies System.out into a shared buffer,
 * which waitForConsole searches from the test's own start mark. Tests start the server through
 * startServer (click, set the spinner, press OK) and connect clients with hit, using distinct
 * loopback addresses. waitFor polls every condition for up to ten seconds, and closeSketch
 * disposes the sketch and every frame after each test.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.Component;
import java.awt.Frame;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.Callable;

import javax.swing.AbstractButton;
import javax.swing.JFrame;
import javax.swing.JSpinner;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import processing.core.PApplet;

// Runs the sketch as main does, on a display, and drives it by clicks, the Port Form and sockets.
public class DrummerServerTest
{
  /**
   * ARGB values compared with sketch.get(13, 179): red while the server is stopped, green while it
   * listens.
   */
  static final int RED = 0xFFFF0000, GREEN = 0xFF00FF00;
  static final ByteArrayOutputStream console = new ByteArrayOutputStream();
  static
  {
    PrintStream original = System.out;
    // The tee is installed once per class load; synchronized write keeps both copies in the same
    // byte order when several threads print.
    System.setOut(new PrintStream(new java.io.OutputStream()
    {
      public synchronized void write(int b)
      {
        original.write(b);
        console.write(b);
      }
    }, true));
  }

  /**
   * JUnit builds a new instance per test, so each test gets its own sketch, and from is the
   * console length at that moment, so earlier tests' output cannot satisfy waitForConsole.
   */
  DrummerServer sketch = new DrummerServer();
  int from = console.size();

  @Before
  public void runSketch() throws Exception
  {
    PApplet.runSketch(new String[] { "--bgcolor=#D4D0C8", "DrummerServer" }, sketch);
    // frameCount above 1 means setup has run and a frame was drawn, so pixel reads are meaningful.
    waitFor(() -> sketch.frameCount > 1);
  }

  @After
  public void closeSketch()
  {
    sketch.dispose();
    // Disposing the Port Form too stops the next test's openPortForm from finding a leftover
    // visible form.
    for (Frame f : Frame.getFrames()) f.dispose();
  }

  @Test
  public void job1SketchStartsWithServerStopped() throws Exception
  {
    assertEquals(256, sketch.backgroundImg.width);
    assertFalse(sketch.netw.isInitialized());
    assertEquals(RED, sketch.get(13, 179));
    // The stub provider's device is listed as number 1 by printDevices.
    waitForConsole("1: Drum module stand-in");
  }

  @Test
  public void job2ClickOpensPortFormAndCancelHidesIt() throws Exception
  {
    JFrame form = openPortForm();
    assertEquals(6000, ((JSpinner) find(form, "")).getValue());
    press(form, "Cancel");
    assertFalse(form.isVisible());
    // the window's close button hides the form and leaves the program running
    JFrame again = openPortForm();
    SwingUtilities.invokeAndWait(() -> again.dispatchEvent(new WindowEvent(again, WindowEvent.WINDOW_CLOSING)));
    assertFalse(again.isVisible());
  }

  @Test
  public void job3OkStartsServerOnSpinnerPortUnlessTaken() throws Exception
  {
    int port = freePort();
    // Holding the port makes OK fail: the form stays visible and the network stays uninitialized;
    // once released, the same port succeeds and the form hides.
    try (ServerSocket taken = new ServerSocket(port))
    {
      assertTrue(startServer(port).isVisible());
      assertFalse(sketch.netw.isInitialized());
    }
    assertFalse(startServer(port).isVisible());
    waitFor(() -> sketch.get(13, 179) == GREEN);
    new Socket("127.0.0.1", port).close();
  }

  @Test
  public void job4HitPlaysDrumNoteOnClientChannel() throws Exception
  {
    int port = freePort();
    startServer(port);
    // Channels follow connection order: the first address gets channel 0 and the second channel 1;
    // pad 5 gives note 38 and pad 12 gives note 47.
    try (Socket first = hit("127.0.0.1", port, "5;100"); Socket second = hit("127.0.0.2", port, "12;70"))
    {
      waitForConsole("drum module: channel 0 note 38 velocity 100");
      waitForConsole("drum module: channel 1 note 47 velocity 70");
    }
  }

  @Test
  public void noteRules()
  {
    // Pad 13 plays note 0 at velocity 0, while a non-number, too few or too many fields print
    // nothing; "key1" to "key12" play on channels 1 to 12 and "key13" on none.
    assertPlays("a;13;90", "drum module: channel 0 note 0 velocity 0\n");
    assertPlays("a;x;100", "");
    assertPlays("a;5", "");
    assertPlays("a;5;100;1", "");
    for (int i = 1; i <= 12; i++)
      assertPlays("key" + i + ";1;100", "drum module: channel " + i + " note 35 velocity 100\n");
    assertPlays("key13;1;100", "");
  }

  @Test
  public void job5LeavingClientsFreeTheirChannels() throws Exception
  {
    int port = freePort();
    startServer(port);
    Socket first = hit("127.0.0.1", port, "1;100");
    try (Socket second = hit("127.0.0.2", port, "1;100"))
    {
      waitForConsole("drum module: channel 1 note 35 velocity 100");
      first.close();
      // Waiting for the disconnect line ensures the channel is freed before the third client
      // connects.
      waitForConsole("Client disconnected: 127.0.0.1");
      // the newcomer takes the freed channel, not the one the staying client holds
      try (Socket third = hit("127.0.0.3", port, "9;80"))
      {
        waitForConsole("drum module: channel 0 note 41 velocity 80");
      }
    }
  }

  @Test
  public void job6ClickStopsRunningServer() throws Exception
  {
    int port = freePort();
    startServer(port);
    waitFor(() -> sketch.get(13, 179) == GREEN);
    click();
    waitFor(() -> sketch.get(13, 179) == RED);
    try
    {
      // Only ConnectException counts as stopped; any other IOException ends the test as an error.
      new Socket("127.0.0.1", port).close();
      fail("still listening");
    }
    catch (ConnectException refused)
    {
    }
  }

  void assertPlays(String message, String printed)
  {
    int mark = console.size();
    // The stub receiver prints on the calling thread, so output is complete when sendNote returns
    // and is compared exactly from mark.
    sketch.midi.sendNote(message);
    assertEquals(message, printed, console.toString().substring(mark));
  }

  // a client at that address that sends one message and stays connected
  static Socket hit(String address, int port, String message) throws IOException
  {
    Socket client = new Socket();
    // Binding to a chosen loopback address makes that address the client's; port 0 lets the system
    // pick. The socket is returned open for the caller to close.
    client.bind(new InetSocketAddress(address, 0));
    client.connect(new InetSocketAddress("127.0.0.1", port));
    client.getOutputStream().write(message.getBytes());
    return client;
  }

  JFrame startServer(int port) throws Exception
  {
    JFrame form = openPortForm();
    SwingUtilities.invokeAndWait(() -> ((JSpinner) find(form, "")).setValue(port));
    press(form, "OK");
    // The form is returned so callers can tell failure (still visible) from success (hidden).
    return form;
  }

  // clicks the sketch's window as a user does and waits for the form it opens
  JFrame openPortForm() throws Exception
  {
    click();
    // A one-element array because the lambda may only capture effectively final locals.
    JFrame[] form = new JFrame[1];
    waitFor(() -> {
      for (Frame f : Frame.getFrames())
        if ("Port Form".equals(f.getTitle()) && f.isVisible()) form[0] = (JFrame) f;
      return form[0] != null;
    });
    return form[0];
  }

  void click()
  {
    // The press at (100, 100) with button 1 goes straight to the sketch component, with no real
    // pointer.
    sketch.dispatchEvent(new MouseEvent(sketch, MouseEvent.MOUSE_PRESSED, 0, 0, 100, 100, 1, false, MouseEvent.BUTTON1));
  }

  static void press(JFrame form, String text) throws Exception
  {
    // invokeAndWait runs doClick on the event thread and returns only after the button's listeners
    // have run.
    SwingUtilities.invokeAndWait(((AbstractButton) find(form, text))::doClick);
  }

  // the form's button with that text, or its spinner for ""
  static Component find(JFrame form, String text)
  {
    for (Component c : form.getContentPane().getComponents())
      if (c instanceof AbstractButton ? ((AbstractButton) c).getText().equals(text) : c instanceof JSpinner && text.isEmpty())
        return c;
    // AssertionError fails the test when the control is absent.
    throw new AssertionError("no " + text);
  }

  static int freePort()
  {
    // Probes upward from 6000, the spinner's default; try-with-resources closes the probe before
    // the port is returned.
    for (int port = 6000; ; port++)
      try (ServerSocket probe = new ServerSocket(port))
      {
        return port;
      }
      catch (IOException taken)
      {
      }
  }

  void waitForConsole(String text) throws Exception
  {
    waitFor(() -> console.toString().indexOf(text, from) >= 0);
  }

  static void waitFor(Callable<Boolean> condition) throws Exception
  {
    // The condition is checked before the deadline, so a late success still passes; a timeout
    // fails with the whole console for diagnosis.
    for (long end = System.currentTimeMillis() + 10000; !condition.call(); Thread.sleep(20))
      if (System.currentTimeMillis() > end) fail("timed out; console:\n" + console);
  }
}
