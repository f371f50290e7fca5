/**
 * Trail points. OverlayPanel keeps a ring of count nodes with a direction each; SketchScreen keeps
 * its path in points 0 to lastIndex.
 */
public final class PathHistory {

	public static final short[] xs = new short[400];
	public static final short[] ys = new short[400];
	public static final byte[] dirs = new byte[400];

	public static int count;
	public static int lastIndex;
}
