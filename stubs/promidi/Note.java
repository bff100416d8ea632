// Replacement for the promidi library's Note, which no registry serves.
package promidi;

public class Note
{
  final int pitch;
  final int velocity;
  final int length;

  public Note(int pitch, int velocity, int length)
  {
    this.pitch = pitch;
    this.velocity = velocity;
    this.length = length;
  }
}
