/*
 * Holds an image record: integer mode and format codes, width and height, a data byte array and a
 * separate features byte array.
 */
package ObdeNor;

public class Image {

  /**
   * The arrays are stored by reference, so the caller and this object share them.
   */
  public Image(int mode, int format, int width, int height, byte[] data, byte[] features) {
    this.Mode = mode;
    this.Format = format;
    this.Width = width;
    this.Height = height;
    this.Data = data;
    this.Features = features;
  }

  public int Mode;
  public int Format;
  public int Width;
  public int Height;
  public byte[] Data;
  public byte[] Features;
  
  
}
