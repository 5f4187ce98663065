import java.io.FileReader;
import java.io.Reader;
import java.util.Arrays;

import us.galsalor.plconfig.GlueDecoderImpl;

/**
 * Decodes the Glue file named on the command line and prints the object it describes.
 */
public class PrintGlue
{
  public static void main(String[] args)
    throws Exception
  {
    try(Reader in = new FileReader(args[0])) {
      Object root = new GlueDecoderImpl(in).getObject();
      // Wrapping the root in an array lets deepToString print nested arrays by content; the
      // substring strips the added brackets.
      String text = Arrays.deepToString(new Object[] { root });
      System.out.println(text.substring(1, text.length() - 1));
    }
  }
}
