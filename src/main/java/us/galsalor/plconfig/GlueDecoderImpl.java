package us.galsalor.plconfig;

import java.io.Reader;

import us.galsalor.plconfig.glue.GlueDecoder;
import us.galsalor.plconfig.glue.GlueException;

/**
 * Decodes Glue text into the objects it describes and hands itself to each Glueable that is
 * restored on the way.
 */
public class GlueDecoderImpl
  implements GlueDecoder
{
  private GlueParserState pState = new GlueParserState();
  private Object pObject;

  /**
   * Decode the Glue text that the reader holds.
   */
  public GlueDecoderImpl(Reader in)
    throws GlueException
  {
    try {
      // The parser gets this decoder and the shared state, so each Glueable restored during
      // parsing can read its blocks through decode.
      pObject = new GlueParser(in).Decode(this, pState);
    }
    catch(ParseException | TokenMgrError ex) {
      // Callers only ever see GlueException, and the parser's message text, with its line and
      // column, is kept.
      throw new GlueException(ex.getMessage());
    }
  }

  /**
   * The root object of the decoded text.
   */
  public Object getObject()
  {
    return pObject;
  }

  /**
   * The value of the block titled title of the Glueable now being restored, or null.
   */
  public Object decode(String title)
  {
    // A title with no block gives null. The answer depends on which table pState holds at the time
    // of the call.
    return pState.getCurrentTable().get(title);
  }
}
