// Replacement for the promidi library's Note, which no registry serves;
// the length is not kept, as MidiOut sends no NOTE_OFF.
package promidi;

public class Note
{
  final int pitch;
  final int velocity;

  public Note(int pitch, int velocity, int length)
  {
    this.pitch = pitch;
    this.velocity = velocity;
  }
}
