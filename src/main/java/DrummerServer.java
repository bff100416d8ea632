import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.HashMap;
import java.util.HashSet;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

import processing.core.PApplet;
import processing.core.PImage;
import processing.net.Client;
import processing.net.Server;

import promidi.MidiIO;
import promidi.MidiOut;
import promidi.Note;

public class DrummerServer extends PApplet
{
 PImage backgroundImg;
 DrummerNetwork netw;
 DrummerMidi midi;
  
 public void setup()
 {
   size(256, 192);
   
   smooth();
   
   backgroundImg = loadImage("bg.jpg");
   midi = new DrummerMidi(this);
   
   netw = new DrummerNetwork(this, midi);
 }

 public void draw()
 {
   // The indicator dot is green while listening and red otherwise; fill must be set before the
   // ellipse is drawn.
   if (netw.isInitialized())  
   {
     netw.update();
     
     fill(0, 255, 0);
   }
   else
     fill(255, 0, 0);
     
   // The background is drawn first so the dot stays on top of it.
   image(backgroundImg, 0, 0);
   ellipse(13, 179, 10, 10);
 }
 
 public void mousePressed()
  {
    // Each click while not listening opens a new port form; a click while listening stops the
    // server.
    if (!netw.isInitialized() )  
      new PortForm();
    else
      netw.stopNetwork();
   }
 //============================================================
 public interface MidiInstruments
 {
  public static final int BASS1 = 35;
  public static final int BASS2 = 36;
  public static final int HIHAT1 = 44;
  public static final int HIHAT2 = 46;
  public static final int SNARE1 = 38;
  public static final int SNARE2 = 39;
  public static final int CRASH1 = 49;
  public static final int CRASH2 = 51;
  public static final int TOM1 = 41;
  public static final int TOM2 = 43;
  public static final int TOM3 = 45;
  public static final int TOM4 = 47;
 }
 
 //midi output class
 class DrummerMidi
 {
   public final int TOT_TRACKS = 12;
   public final int INFINITY = 10000000;
    
   private MidiIO midiIO;
   private HashMap instruments;
   
   public DrummerMidi(PApplet hnd)
   {
     // get an MidiIO Instance
     midiIO = MidiIO.getInstance(hnd);
    
     // print the available devices
     midiIO.printDevices();
     
     instruments = new HashMap();     
   }
   
   //parses the instrument and volume strings and calls the function with the same name that has 2 integers
   //and does nothing if they are not valid numbers
   public void sendNote(String IDinstrument, String instrument,String volume)
   {
     // Also swallows any exception thrown while sending, not only a failed parse, so bad input
     // never stops the draw loop.
     try 
     {
       sendNote (IDinstrument, Integer.parseInt (instrument),Integer.parseInt (volume));
     }
     catch(Exception e)
     {
     }
   }
   
   //dissect a string containing 3 fields separated by ';' and calls the function with the same name that has 3 strings
   //and does nothing if the number of fields is not 3
   public void sendNote(String splitString)
   {
     // Expected form is "clientIP;instrument;volume", with the IP prepended by
     // DrummerNetwork.update.
     String[] p = split (splitString, ';');
     
     // Input with more or fewer than three fields is dropped without any reply.
     if (p.length != 3)
       return;
       
     sendNote (p[0], p[1], p[2]);  
    }
  
   //send a note to the midi device
   //the first input is the IP address of the client and it is used to have different instruments
   public void sendNote(String IDinstrument,int instrument,int volume)
   {
     // Each client key keeps its own MidiOut, so clients sharing one IP address share one channel.
     MidiOut out = (MidiOut) instruments.get(IDinstrument);
     
     if (out == null)
     {
       //the lowest channel that no connected client holds
       HashSet channels = new HashSet();
       // Channels held by connected clients; the lowest free one is handed to this new client, so
       // a disconnected client's channel is reused.
       for (Object o : instruments.values()) channels.add(((MidiOut) o).getMidiChannel());
       int inst = 0;
       while (channels.contains(inst)) inst++;
       
       // Channels 0 to TOT_TRACKS inclusive can be assigned; when all are held the note is dropped
       // and no entry is stored, so the client tries again on its next message.
       if (inst > TOT_TRACKS) return;
       
       out = midiIO.getMidiOut( inst, 1);
       
       instruments.put(IDinstrument,out);
     }

     Note np; 
     
     // Instrument codes 1 to 12 select a drum; any other code sends Note(0, 0, 0). INFINITY is
     // used as the length of every drum note.
     if (instrument == 1) np = new Note(MidiInstruments.BASS1, volume, INFINITY);
     else if (instrument == 2) np = new Note(MidiInstruments.BASS2, volume, INFINITY);
     else if (instrument == 3) np = new Note(MidiInstruments.HIHAT1, volume, INFINITY);
     else if (instrument == 4) np = new Note(MidiInstruments.HIHAT2, volume, INFINITY);
     else if (instrument == 5) np = new Note(MidiInstruments.SNARE1, volume, INFINITY);
     else if (instrument == 6) np = new Note(MidiInstruments.SNARE2, volume, INFINITY);
     else if (instrument == 7) np = new Note(MidiInstruments.CRASH1, volume, INFINITY);
     else if (instrument == 8) np = new Note(MidiInstruments.CRASH2, volume, INFINITY);
     else if (instrument == 9) np = new Note(MidiInstruments.TOM1, volume, INFINITY);
     else if (instrument == 10) np = new Note(MidiInstruments.TOM2, volume, INFINITY);
     else if (instrument == 11) np = new Note(MidiInstruments.TOM3, volume, INFINITY);
     else if (instrument == 12) np = new Note(MidiInstruments.TOM4, volume, INFINITY);
     else np = new Note(0, 0, 0);
     
     out.sendNote(np);
   }
   
   
   //delete from the hashmap the disconnected device (by his IP address)
   public void disconnect(Client disconnectedClient)
   {
     print("Client disconnected: "+disconnectedClient.ip());
     
     // Removing the entry frees this client's channel for the next new client.
     instruments.remove(disconnectedClient.ip());
   }
 }
  
 /**
  * Called by the Processing net library when a client disconnects from the server.
  */
 public void disconnectEvent(Client disconnectedClient)
 {
    midi.disconnect(disconnectedClient);
 }
 //============================================================
 //Class used for managing the communication between server and clients
 class DrummerNetwork
  {
     private Server  myServer_;
     private boolean initialized_ = false;
     private DrummerMidi drums_;
     
     //variable used to pass as first argument the instance of DrummerServer
     private PApplet hnd_;
     
     //constructor
     DrummerNetwork (PApplet hnd, DrummerMidi drums) 
     {
       drums_ = drums;
       hnd_ = hnd;
    }
     
     // Initialize the connection
     public void startNetwork(int port)
     {
       // A second start while already listening is ignored.
       if (initialized_) return;
       
         myServer_ = new Server(hnd_, port);
         
         initialized_ = true;
     }
     
     //check if server connection is active or not
     public boolean isInitialized()
     {
       return initialized_;
     }
     
     //stop the server for listening to clients
     public void stopNetwork()
     {
       // Only called from mousePressed while listening, so myServer_ is not null here.
       initialized_ = false;
       myServer_.stop();
       myServer_ = null;
     }
     
     // check for new updates
     public void update()
     {
       // At most one client's pending data is read per frame.
       if (!initialized_) return;
       
       // Receive data and forward it prefixed with the client IP
       Client readClient = myServer_.available();
       
       if (readClient != null) 
       {
         String input = readClient.readString();
      
         if (input != null) 
         {           
            //client.ip + instrument number + volume
            drums_.sendNote (readClient.ip() + ";" + input);
         }
       }
     }
   };
   //============================================================
   //Class for receiving user input for the port number
   public class PortForm extends JFrame
   {
     public PortForm()
     {
         initComponents();
     }
     
     private void initComponents()// GEN-BEGIN:initComponents
     {
         cancBut = new JButton();
         okBut = new JButton();
         spinner = new JSpinner();
         label = new JLabel(); 
         getContentPane().setLayout(null);
         // Closing only hides the form; it is not disposed.
         setDefaultCloseOperation(JFrame.HIDE_ON_CLOSE);
         setTitle("Port Form");
         cancBut.setText("Cancel");
         cancBut.setNextFocusableComponent(okBut);
         cancBut.addActionListener(new ActionListener()
         {
             public void actionPerformed(ActionEvent evt)
             {
                 cancButActionPerformed(evt);
             }
         });

         getContentPane().add(cancBut);
         cancBut.setBounds(20, 70, 86, 29);

         okBut.setText("OK");
         okBut.addActionListener(new ActionListener()
         {
             public void actionPerformed(ActionEvent evt)
             {
                 okButActionPerformed(evt);
             }
         });
         getContentPane().add(okBut);
         okBut.setBounds(100, 70, 75, 29);

         // Port choice is limited to 6000-10000, starting at 6000.
         spinner.setModel(new SpinnerNumberModel(6000, 6000, 10000, 1));
         spinner.setToolTipText("Port Number");
         spinner.setNextFocusableComponent(cancBut); 
         getContentPane().add(spinner);
         spinner.setBounds(60, 40, 80, 28);

         label.setText("Choose a valid Port Number"); 
         getContentPane().add(label); 
         label.setBounds(10, 10, 190, 20);

         // Placed at the mouse position within the sketch window.
         setBounds(mouseX, mouseY, 200, 130);
         setVisible(true);
      // GEN-END:initComponents
     }
     
     private void cancButActionPerformed(ActionEvent evt)// GEN-FIRST:event_cancButActionPerformed
     {// GEN-HEADEREND:event_cancButActionPerformed
         setVisible (false);
     }// GEN-LAST:event_cancButActionPerformed
     
     private void okButActionPerformed(ActionEvent evt)// GEN-FIRST:event_okButActionPerformed
     {     
       try
       {
         int val = ((SpinnerNumberModel) spinner.getModel()).getNumber().intValue();
         
         netw.startNetwork( val );
       }
       catch (Exception e)
       {
         // If starting the server throws, the form stays open so another port can be tried.
         return;
       }
         
       setVisible (false);
     }// GEN-LAST:event_okButActionPerformed
    
     // Variables declaration - do not modify//GEN-BEGIN:variables
     private JButton cancBut;
     private JLabel label;
     private JButton okBut;
     private JSpinner spinner;
     // End of variables declaration//GEN-END:variables
     
   }
   
  static public void main(String args[])
  {
    PApplet.main(new String[] { "--bgcolor=#D4D0C8", "DrummerServer" });
  }
}
//END OF FILE
