package us.galsalor.plconfig.glue;

/**
 * Thrown when Glue text cannot be turned into the objects it describes.
 */
public class GlueException
  extends Exception
{
  public GlueException(String msg)
  {
    // Only a message is kept, with no cause, so a wrapped parse error keeps just its text.
    super(msg);
  }
}
