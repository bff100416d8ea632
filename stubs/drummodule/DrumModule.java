// Stand-in for the drum sound module on MIDI out device 1, a device this machine lacks:
// a MIDI device that prints each message it is sent instead of sounding it.
package drummodule;

import java.util.Collections;
import java.util.List;

import javax.sound.midi.MidiDevice;
import javax.sound.midi.MidiMessage;
import javax.sound.midi.MidiUnavailableException;
import javax.sound.midi.Receiver;
import javax.sound.midi.ShortMessage;
import javax.sound.midi.Transmitter;
import javax.sound.midi.spi.MidiDeviceProvider;

public class DrumModule extends MidiDeviceProvider
{
  private static final MidiDevice.Info INFO =
      new MidiDevice.Info("Drum module stand-in", "DrummerServer", "Prints the notes it is sent", "1.0") {};

  private static final MidiDevice DEVICE = new Device();

  public MidiDevice.Info[] getDeviceInfo()
  {
    return new MidiDevice.Info[] { INFO };
  }

  public MidiDevice getDevice(MidiDevice.Info info)
  {
    if (info != INFO) throw new IllegalArgumentException("not this provider's device: " + info);
    return DEVICE;
  }

  private static class Device implements MidiDevice
  {
    private boolean open;

    public MidiDevice.Info getDeviceInfo()
    {
      return INFO;
    }

    public void open()
    {
      open = true;
    }

    public void close()
    {
      open = false;
    }

    public boolean isOpen()
    {
      return open;
    }

    public long getMicrosecondPosition()
    {
      return -1;
    }

    public int getMaxReceivers()
    {
      return -1;
    }

    public int getMaxTransmitters()
    {
      return 0;
    }

    // each message it is sent: one line with its channel, note and velocity
    public Receiver getReceiver()
    {
      return new Receiver()
      {
        public void send(MidiMessage message, long timeStamp)
        {
          ShortMessage m = (ShortMessage) message;
          System.out.println("drum module: channel " + m.getChannel() + " note " + m.getData1() + " velocity " + m.getData2());
        }

        // Closing does nothing here, so send keeps printing afterwards, while a javax.sound.midi
        // Receiver is specified to throw IllegalStateException from send once closed.
        public void close()
        {
        }
      };
    }

    public List<Receiver> getReceivers()
    {
      return Collections.emptyList();
    }

    public Transmitter getTransmitter() throws MidiUnavailableException
    {
      throw new MidiUnavailableException("the drum module gives no transmitters");
    }

    public List<Transmitter> getTransmitters()
    {
      return Collections.emptyList();
    }
  }
}
