// Replacement for the promidi library's MidiOut, which no registry serves:
// sends notes on one channel to a javax.sound.midi receiver.
package promidi;

import javax.sound.midi.InvalidMidiDataException;
import javax.sound.midi.Receiver;
import javax.sound.midi.ShortMessage;

public class MidiOut
{
  private final int channel;
  private final Receiver receiver;

  MidiOut(int channel, Receiver receiver)
  {
    this.channel = channel;
    this.receiver = receiver;
  }

  public int getMidiChannel()
  {
    return channel;
  }

  // a NOTE_ON with the note's pitch and velocity; no NOTE_OFF follows
  public void sendNote(Note note)
  {
    try
    {
      receiver.send(new ShortMessage(ShortMessage.NOTE_ON, channel, note.pitch, note.velocity), -1);
    }
    catch (InvalidMidiDataException e)
    {
      throw new RuntimeException(e);
    }
  }
}
