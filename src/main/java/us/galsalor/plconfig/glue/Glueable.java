package us.galsalor.plconfig.glue;

/**
 * An object that restores its own fields from Glue text: implemented by the library's callers.
 */
public interface Glueable
{
  /**
   * Fill this object's fields from the blocks that the decoder holds for it.
   */
  void fromGlue(GlueDecoder decoder) throws GlueException;
}
