package us.galsalor.plconfig.glue;

/**
 * What a {@link Glueable} reads its fields from while it is being restored.
 */
public interface GlueDecoder
{
  /**
   * The value of the block titled title of the Glueable now being restored, or null where
   * there is none.
   */
  Object decode(String title);
}
