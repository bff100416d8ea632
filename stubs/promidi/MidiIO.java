// Replacement for the promidi library's MidiIO, which no registry serves:
// only the members that DrummerServer calls, handing on to javax.sound.midi.
package promidi;

import java.util.ArrayList;
import java.util.List;

import javax.sound.midi.MidiDevice;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.MidiUnavailableException;

import processing.core.PApplet;

public class MidiIO
{
  private static MidiIO instance;

  private final List<MidiDevice> outs = new ArrayList<MidiDevice>();

  private MidiIO()
  {
    try
    {
      for (MidiDevice.Info info : MidiSystem.getMidiDeviceInfo())
      {
        MidiDevice device = MidiSystem.getMidiDevice(info);
        if (device.getMaxReceivers() != 0) outs.add(device);
      }
    }
    catch (MidiUnavailableException e)
    {
      throw new RuntimeException(e);
    }
  }

  public static synchronized MidiIO getInstance(PApplet parent)
  {
    if (instance == null) instance = new MidiIO();
    return instance;
  }

  // lists the MIDI out devices, numbered from 1 as getMidiOut takes them
  public void printDevices()
  {
    System.out.println("<< available midi output devices >>");
    for (int i = 0; i < outs.size(); i++)
      System.out.println((i + 1) + ": " + outs.get(i).getDeviceInfo().getName());
  }

  // an out that sends on the given channel to out device number `device` (from 1)
  public MidiOut getMidiOut(int channel, int device)
  {
    MidiDevice out = outs.get(device - 1);
    try
    {
      if (!out.isOpen()) out.open();
      return new MidiOut(channel, out.getReceiver());
    }
    catch (MidiUnavailableException e)
    {
      throw new RuntimeException(e);
    }
  }
}
